package dev.tasks.app

import java.util.concurrent.CancellationException

/** Clear the held invite of the current account, if there is one. */
suspend fun clearInviteWhenDone() {
    try {
        // With no current account, clearInvite is not called.
        AppAccount.current()?.clearInvite()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Other failures are ignored.
    }
}
