/*
 * Shows a pending pair request in the settings snackbar with an Open action, and opens pairing
 * when that action is taken.
 */
package dev.tasks.app

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import dev.tasks.app.ui.SnackbarMessage
import dev.tasks.app.ui.TasksViewModel
import kotlinx.coroutines.CoroutineScope

internal class PairRequestSnackbarLambda(
    private val request: SnackbarMessage.PairRequest?, private val settingsSnackbar: SnackbarHostState,
    private val vm: TasksViewModel, private val openPairing: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val p = request ?: return
        val result = settingsSnackbar.showSnackbar(p.text, actionLabel = "Open", duration = SnackbarDuration.Long)
        // showSnackbar suspends until the snackbar leaves the screen, and the message is dismissed
        // whatever the result.
        vm.dismissSnackbar(p)
        if (result == SnackbarResult.ActionPerformed) openPairing()
    }
}
