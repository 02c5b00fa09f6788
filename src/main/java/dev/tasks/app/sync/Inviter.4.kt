package dev.tasks.app.sync

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.HostStep

internal class Inviter(
    private val lock: Mutex,
    private val refused: suspend () -> Boolean,
    private val port: InvitePort,
) {
    companion object {
        private val LOG = Logger.getLogger(Inviter::class.java.name)
    }

    // Invites whose mailbox raised the last time it was polled.
    private val _unreachable = MutableStateFlow<Set<String>>(emptySet())

    // The step each invite last reached.
    private val _steps = MutableStateFlow<Map<String, HostStep>>(emptyMap())

    // The plain-language limit each unreachable mailbox's relay refused it over, by invite.
    private val _relayLimits = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Runs the whole pass under the shared lock, so it never interleaves with approve. A failing
     * invite is logged and the loop moves on to the next one. The map holds only steps reached
     * this pass, keyed by mailbox in the order the invites were listed.
     */
    suspend fun pass(): Map<String, HostStep> = lock.withLock {
        // Steps reached this pass, by mailbox.
        val reached = LinkedHashMap<String, HostStep>()
        for (open in port.openInvites()) {
            try {
                val step = advance(open)
                step?.let { reached[open.mailboxId] = it }
                // Keep the new step, or clear a finished or lost one, without touching any other.
                _steps.update { if (step != null) it + (open.mailboxId to step) else it - open.mailboxId }
                // A mailbox that answered is reachable...
                _unreachable.update { it - open.mailboxId }
                // ...and no relay limit turned it away.
                _relayLimits.update { it - open.mailboxId }
            } catch (cause: CancellationException) {
                // Rethrown so a cancelled coroutine stops the pass instead of being counted as a
                // failed invite.
                throw cause
            } catch (cause: Exception) {
                // A MailboxException is not a host gone away, so it does not mark the mailbox unreachable.
                if (cause is IOException && cause !is MailboxException) _unreachable.update { it + open.mailboxId }
                // A relay's limit is recorded apart from the unreachable mark.
                val limit = relayLimitText(cause)
                _relayLimits.update {
                    // A failure with no relay limit clears any limit left from an earlier pass.
                    if (limit != null && cause !is MailboxException) it + (open.mailboxId to limit)
                    else it - open.mailboxId
                }
                LOG.log(Level.INFO, "invite pass failed: ${cause.javaClass.simpleName}")
            }
        }
        // Drop the state kept for mailboxes that are no longer open.
        val open = port.openInvites().mapTo(HashSet()) { it.mailboxId }
        _unreachable.update { it intersect open }
        _relayLimits.update { it.filterKeys { key -> key in open } }
        _steps.update { it.filterKeys { key -> key in open } }
        reached
    }

    /**
     * Failures come back as a Result rather than being thrown, except cancellation. The refusal
     * check and the approval run under the same lock as pass.
     */
    suspend fun approve(mailboxId: String): Result<Unit> = lock.withLock {
        try {
            if (refused()) throw AccountBeingDeletedException()
            approveLocked(mailboxId)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
