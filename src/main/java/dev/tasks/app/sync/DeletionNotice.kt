package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger

internal const val ACCOUNT_BEING_DELETED = "Your account is being deleted."

/**
 * Whether the account is being deleted, read from the vault.
 *
 * A vault that cannot report it answers `false`. A failed read is logged and answered with `true`.
 */
suspend fun accountBeingDeleted(vault: Any?): Boolean {
    val notices = vault as? NoticeVault ?: return false
    return try {
        notices.deletingSeen()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failed: Exception) {
        Logger.getLogger("DeletionNotice")
            .log(Level.INFO, "deletion notice barrier read: ${failed.javaClass.simpleName}")
        // A failed read counts as a deletion under way.
        true
    }
}
