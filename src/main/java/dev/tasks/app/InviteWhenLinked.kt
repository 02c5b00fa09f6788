package dev.tasks.app

import androidx.compose.runtime.State

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.AccountState

import java.util.concurrent.CancellationException

/**
 * An invite link arrived: while the account is not ready yet, hold the
 * invite on the account keeper. Cancellation is re-thrown, other failures
 * are ignored.
 */
suspend fun inviteWhenLinked(
    account: AccountKeeper?,
    link: State<String?>,
    accountState: State<AccountState>,
) {
    // With no link or no account keeper there is nothing to hold, so it returns quietly.
    val uri = link.value ?: return
    val held = account ?: return
    if (accountState.value !is AccountState.Ready) {
        // No working account yet: keep the invite for later.
        try { held.holdInvite(uri) } catch (e: Exception) {
            // Cancellation is re-thrown so the calling coroutine still stops.
            if (e is CancellationException) throw e
            // Other failures are ignored.
        }
    }
}
