package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.OpenInvite

class Inviter(
    private val port: InvitePort,
    // Runs after the invite is created, before its mailbox is posted.
    private val localChange: () -> Unit,
    // True while the account is being deleted; a create is then refused.
    private val refused: suspend () -> Boolean,
) {

    // One invite task at a time.
    private val lock = Mutex()

    /**
     * The lock spans create, post and re-read, so open() and invite() never run while an invite is
     * half set up.
     */
    suspend fun create(): OpenInvite = lock.withLock {
        // Checked under the lock, after any earlier invite task has finished.
        if (refused()) throw AccountBeingDeletedException()
        val invite = port.createInvite()
        // Runs even if the mailbox post below fails, since the invite already exists by then.
        localChange()
        try {
            postMailbox(invite)
        } catch (e: CancellationException) {
            throw e // Never report a cancellation as a failure.
        } catch (e: Exception) {
            // The invite already exists at this point; only its mailbox is missing.
            throw MailboxNotCreatedException(invite.mailboxId, e)
        }
        // Re-read the invite; fall back to the created one if it is no longer found.
        current(invite.mailboxId) ?: invite
    }

    /**
     * Every invite still open. Locks alone, no validation.
     */
    suspend fun open(): List<OpenInvite> = lock.withLock { port.openInvites() }

    /** The invite with this mailbox id, or null if there is none. */
    suspend fun invite(mailboxId: String): OpenInvite? = lock.withLock { current(mailboxId) }
}
