package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.InviteStage
import uniffi.tasks_core.OpenInvite

class Inviter(
    private val api: MailboxApi,
    private val port: InvitePort,
) {
    private val lock = Mutex()

    /** Known names, by mailbox id. */
    private val names = HashMap<String, String>()

    private val _outcomes = MutableStateFlow<Map<String, InviteOutcome>>(emptyMap())

    private class Group(val token: String, val id: String)

    /**
     * Cancel the invite for [mailboxId]. Without a code setup the invite is abandoned and its
     * mailbox deleted; with one, the setup is rolled back.
     */
    suspend fun revoke(mailboxId: String) {
        lock.withLock {
            val group = group()
            val invite = current(mailboxId)
            // An invite with no record also takes this path.
            if (invite?.codeSetup == null) {
                abandon(mailboxId)
                try {
                    api.delete(group.token, mailboxId)
                } catch (_: MailboxException.Gone) {
                    // The mailbox is already gone.
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the coroutine is not swallowed by the catch-all
                    // below.
                    throw e
                } catch (e: Exception) {
                    // A failed delete is only logged, with the exception class name and no
                    // message; the revoke still drops the name and records Cancelled.
                    LOG.log(Level.INFO, "invite revoke: the delete failed: ${e::class.java.simpleName}")
                }
            } else {
                rollback(mailboxId)
            }
            // Guarded by the map's own monitor because name() reads it without holding the mutex.
            synchronized(names) { names.remove(mailboxId) }
            _outcomes.update { it + (mailboxId to InviteOutcome.Cancelled) }
        }
    }

    /** The name recorded for [mailboxId], or `null` when none is known. */
    fun name(mailboxId: String): String? = synchronized(names) { names[mailboxId] }

    /**
     * The name to add to the member set for [mailboxId]: the recorded name when there is one,
     * otherwise the member name once the invite is registered. `null` before that, when the
     * invite was abandoned, or when the invite cannot be read.
     */
    suspend fun addingName(mailboxId: String): String? {
        // A blank recorded name counts as none.
        name(mailboxId)?.takeIf { it.isNotBlank() }?.let { return it }
        val stage = try {
            current(mailboxId)?.stage
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // The order check relies on InviteStage declaration order; ABANDONED is rejected wherever
        // it falls in that order.
        if (stage == null || stage < InviteStage.REGISTERED || stage == InviteStage.ABANDONED) return null
        return memberName(mailboxId)
    }

    /** The invite the core has on record for [mailboxId], when one exists. */
    private suspend fun current(mailboxId: String): OpenInvite? =
        port.openInvites().firstOrNull { it.mailboxId == mailboxId }

    /** Post the mailbox the core already recorded for [invite], then tell the core it exists. */
    private suspend fun postMailbox(invite: OpenInvite) {
        val group = group()
        // The mailbox kind: "code" for an invite with a code setup, "link" otherwise.
        val setup = if (invite.codeSetup != null) "code" else "link"
        api.create(group.token, group.id, invite.mailboxId, invite.writeHash, setup)
        // Only reached after create succeeds; if it throws, the core is not told.
        port.inviteMailboxCreated(invite.mailboxId)
    }

    companion object {
        private val LOG = Logger.getLogger("TasksSync")
    }
}
