/*
 * Deletes a list locally, then offers an Undo snackbar whose action restores it through
 * restoreInCore; either failure goes to markFailed.
 */
package dev.tasks.app.ui.settings

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

internal suspend fun deleteWithUndo(ui: ListsUi, pending: DeleteAsk,
    snackbar: SnackbarHostState, problem: MutableState<String?>) {
    if (ui.deleteLocal(pending.id).isFailure) {
        markFailed(problem, "delete")
        return
    }
    problem.value = null
    // Dismissing any visible snackbar stops this one from waiting behind it in the queue.
    snackbar.currentSnackbarData?.dismiss()
    val undone = snackbar.showSnackbar("Deleted ${pending.name}", "Undo",
        duration = SnackbarDuration.Long)
    if (undone != SnackbarResult.ActionPerformed) return
    if (ui.restoreInCore(pending.id).isFailure) markFailed(problem, "restore")
}
