package dev.tasks.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.tasks.app.sync.AccountDeleter
import dev.tasks.app.sync.AccountState

import java.util.concurrent.CancellationException

/**
 * With a ready account, ask the deleter whether an account deletion is in
 * progress or asked about elsewhere; if so, leave settings and open the
 * delete dialog. Failures other than cancellation count as no.
 */
suspend fun checkDeletionInProgress(
    deleter: AccountDeleter?,
    accountState: State<AccountState>,
    uOnSettings: MutableState<Boolean>,
    uDeleteOpen: MutableState<Boolean>,
) {
    if (deleter == null || accountState.value !is AccountState.Ready) return
    val hit = try {
        // Because of short-circuiting, asksAboutElsewhere runs only when inProgress returns false.
        deleter.inProgress() || deleter.asksAboutElsewhere()
    } catch (e: Exception) {
        // Cancellation must propagate so the coroutine stops; any other error keeps the dialog
        // closed.
        if (e is CancellationException) throw e
        false
    }
    if (hit) {
        // Leave settings and open the delete dialog.
        uOnSettings.value = false
        uDeleteOpen.value = true
    }
}
