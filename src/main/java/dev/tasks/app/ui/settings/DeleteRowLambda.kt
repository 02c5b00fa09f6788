package dev.tasks.app.ui.settings

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Loads the list's task count so the delete confirmation can show it.
internal suspend fun deleteRow(row: ListRowUi, ui: ListsUi, ask: MutableState<DeleteAsk?>,
    problem: MutableState<String?>) {
    try {
        val count = ui.countTasksIn(row.id)
        // Only set once the count has loaded, so the confirmation always has a number.
        ask.value = DeleteAsk(row.id, row.name, count)
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops, rather than being reported as a failed delete.
        throw e
    } catch (_: Exception) {
        markFailed(problem, "delete")
    }
}
