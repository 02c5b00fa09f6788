package dev.tasks.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import dev.tasks.app.sync.AccountDeleter
import dev.tasks.app.sync.AccountState
import dev.tasks.app.sync.DeletionNotice

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * While the account is ready and the deletion notice is unreachable, check
 * the notice every minute and ask the deleter whether a deletion is in
 * progress. Polling stops once it says yes: settings are left and the
 * delete dialog opens. Failures of the lookup, other than cancellation,
 * count as no.
 */
suspend fun pollDeletionNotice(
    deleter: AccountDeleter?,
    notice: DeletionNotice?,
    accountState: State<AccountState>,
    noticeUnreachable: State<Boolean>,
    uOnSettings: MutableState<Boolean>,
    uDeleteOpen: MutableState<Boolean>,
) {
    // These conditions are read once on entry, so later changes to them do not stop the loop.
    if (deleter == null || notice == null ||
        accountState.value !is AccountState.Ready || !noticeUnreachable.value
    ) return
    while (true) {
        // The wait comes first, so the first check happens a minute after the start.
        delay(NOTICE_RECHECK_MS)
        // This is outside the try, so an exception from check ends polling.
        notice.check()
        val hit = try {
            deleter.inProgress()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            false
        }
        if (hit) {
            // Leave settings and open the delete dialog.
            uOnSettings.value = false
            uDeleteOpen.value = true
            break
        }
    }
}
