package dev.tasks.app.sync

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import uniffi.tasks_core.CoreException

/**
 * The inviter's half of the mailbox invite.
 *
 * @param api the mailbox calls.
 * @param push drains pending forwards; a false return means the push did not complete.
 * @param port the invite port; it seals the sign-up pass and builds the invite payload.
 */
class Inviter(
    private val api: MailboxApi,
    private val push: suspend () -> Boolean,
    private val port: InvitePort,
    private val legacyWindowOpen: suspend () -> Boolean,
    private val signupPass: suspend () -> String = { "" },
    private val signupCode: suspend () -> String = { "" },
) {
    private val names = hashMapOf<String, String>()
    private val _outcomes = MutableStateFlow<Map<String, InviteOutcome>>(emptyMap())
    // Sealed sign-up-pass blobs keyed by invite id: one seal per invite, so every
    // re-attempt publishes the same bytes.
    private val signupSlots = hashMapOf<String, ByteArray>()

    // Publishes the invite's sign-up pass to its sign-up slot. The seal runs once per invite
    // and is reused afterwards. Best-effort: a failed pass read stores nothing and is logged,
    // and a conflicting slot is left as it is.
    private suspend fun putSignupPass(token: String, id: String) {
        // A failed pass read returns before anything is cached, so the next call reads the pass
        // again.
        var blob = signupSlots[id]
        if (blob == null) {
            val pass = try {
                signupPass()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LOG.log(Level.INFO, "no sign-up pass for the invite: " + e.javaClass.simpleName)
                null
            }
            if (pass == null) return
            // A seal failure is not caught here: it reaches the caller and nothing is cached.
            blob = port.inviteSealSignupPass(id, pass)
            signupSlots[id] = blob
        }
        try {
            api.putSlot(token, id, MailboxSlot.SIGNUP, blob)
        } catch (e: MailboxException.Conflict) {
            // A conflicting slot is left as it is.
        }
    }

    /**
     * The invite payload the port builds for the recipient. Pushes first, then builds; a
     * not-ready build earns one re-push. A push that does not complete throws [IOException].
     * [InviteExpiredException] means the invite can't be completed: it is abandoned and
     * marked expired. [InviteNotYetException] means both attempts were not ready.
     */
    private suspend fun payload(id: String): ByteArray {
        // Only while the legacy window is open; a failure is swallowed and the payload is
        // built without a sign-up code.
        val signup = try {
            if (legacyWindowOpen()) signupCode() else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Every attempt pushes before it builds, so the retry runs after a fresh push: at most two
        // pushes and two builds.
        repeat(2) {
            if (!push()) throw IOException("the push did not complete")
            try {
                // This return leaves payload itself, not only the repeat block, because repeat is
                // inline; the first ready build ends the loop.
                return port.invitePayload(id, signup)
            } catch (e: CoreException.NotReady) {
                // Not ready yet: push again and retry.
            } catch (e: CoreException.NotAllowed) {
                // The invite can't be completed: abandon it and mark it expired.
                expire(id)
                // The outcome is recorded as Expired before the caller sees the exception.
                throw InviteExpiredException()
            }
        }
        throw InviteNotYetException() // still not ready after both attempts
    }

    private suspend fun expire(id: String) {
        abandon(id)
        synchronized(names) {
            names.remove(id)
        }
        // update is an atomic read-modify-write, and the map's + replaces any earlier outcome for
        // this id.
        _outcomes.update { it + (id to InviteOutcome.Expired) }
    }

    companion object {
        private val LOG = Logger.getLogger(Inviter::class.java.name)
    }
}
