package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.JoinStep
import uniffi.tasks_core.MailboxSlots
import uniffi.tasks_core.TasksCore

/** True when the relay must be refused: cleartext is not allowed and the URL is not https. */
fun inviteRelayRefused(relayUrl: String, cleartextAllowed: Boolean): Boolean =
  !cleartextAllowed && !relayUrl.trim().startsWith("https://", ignoreCase = true)

/** Map a relay failure to the join error shown to the joiner. */
fun joinErrorOf(e: Throwable): JoinError = when (relayLimitText(e)) {
  "The relay is busy. Try again in a minute." -> JoinError.Busy
  "The relay is full. Tell the person who runs it." -> JoinError.Full
  else -> JoinError.Unreachable
}

/** Drives invite joins through to a joined list; [start], [pending], [pass]
 *  and [resumeAll] exclude each other through one [Mutex]. */
class InviteJoiner(
    private val filesDir: File,
    private val api: (String) -> MailboxApi,
    private val adopt: suspend (TasksCore) -> OpenList,
    private val joined: suspend (OpenList) -> Unit = {},
    private val joins: InviteJoins = RustInviteJoins,
    private val saveSignupCode: suspend (String) -> Unit = {},
    private val saveSignupPass: suspend (String) -> Unit = {},
    private val cleartextRelays: Boolean = false,
    private val refused: suspend () -> Boolean = { false },
) {
    // Mutex is not reentrant. Private helpers run under it and must never call start, pending,
    // pass or resumeAll.
    private val lock = Mutex()
    private val held = LinkedHashMap<String, InviteJoinPort>()

    /** Where a decline goes on after the screen that asked for it has gone. */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** In-progress flows only: a join that is spent and awaiting cleanup
     *  stays in [held] but is not shown. */
    private val _waiting = MutableStateFlow<List<InviteJoinPort>>(emptyList())
    val waiting: StateFlow<List<InviteJoinPort>> = _waiting.asStateFlow()

    /** Why each failed join ended, by mailbox id. */
    private val _failed = MutableStateFlow<Map<String, JoinError>>(emptyMap())
    val failed: StateFlow<Map<String, JoinError>> = _failed.asStateFlow()

    /** The sign-up pass carried by the joined invite. */
    private val _signupPass = MutableStateFlow<String?>(null)
    val signupPass: StateFlow<String?> = _signupPass.asStateFlow()

    fun dismiss(mailboxId: String) {
        // Only clears the shown failure. The join was already dropped from held by fail.
        _failed.update { it - mailboxId }
    }

    /**
     * Back out of the join on [mailboxId]: it stops waiting, its mailbox is deleted so the host's
     * request goes, and the core forgets it. A delete that fails is logged; the host's request
     * then ends with the invite's time.
     */
    fun decline(mailboxId: String): Job = background.launch {
        val join = lock.withLock { held.remove(mailboxId)?.also { publish() } } ?: return@launch
        try {
            api(join.relayUrl).delete(io { join.writeToken() }, join.mailboxId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LOG.log(Level.INFO, "invite decline: the delete failed: ${e.javaClass.simpleName}")
        }
        try { io { join.cancel() } } catch (e: CancellationException) { throw e } catch (e: Exception) {
            LOG.log(Level.INFO, "invite join cancel failed: ${e.javaClass.simpleName}")
        }
    }

    /** Push [held] to [waiting], hiding anything spent awaiting cleanup. */
    private fun publish() {
        // Spent ports stay in held until their mailbox is cleared but are never shown.
        _waiting.value = held.values.filterNot { it.needsCleanup() }
    }

    private companion object {
        val LOG: Logger = Logger.getLogger("InviteJoiner")

        /** Slots with nothing filled in. */
        val EMPTY = MailboxSlots(null, null, null, null)
    }

    /** Accept a pasted link. A re-joined invite collapses to its original
     *  flow. */
    suspend fun start(link: String, name: String): InviteJoinPort = lock.withLock {
        if (refused()) throw JoinFailedException(JoinError.AccountDeleting)
        // Load persisted joins first so a re-joined invite is found in [held].
        try {
            // putIfAbsent keeps ports already in memory instead of replacing them with freshly
            // loaded copies.
            for (j in io { joins.resume(filesDir) }) held.putIfAbsent(j.mailboxId, j)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Unreadable: log and go on.
            LOG.log(Level.INFO, "invite joins unreadable: ${e.javaClass.simpleName}")
        }
        val j = try {
            io { joins.start(filesDir, link.trim(), name) }
        } catch (e: CoreException.BadInvite) {
            throw JoinFailedException(JoinError.NotALink)
        }
        // A re-joined invite resolves to the mailbox id already held. The fresh port is cancelled
        // and the held one returned, so that flow's recorded failure stays.
        held[j.mailboxId]?.let {
            io { j.cancel() }
            return it
        }
        held[j.mailboxId] = j
        // A re-accepted invite clears its old failure.
        _failed.update { it - j.mailboxId }
        publish()
        j
    }

    /** Invites accepted but not finished. */
    suspend fun pending(): List<InviteJoinPort> = lock.withLock {
        held.values.filterNot { it.needsCleanup() }
    }

    /** Advance one join by a step. */
    suspend fun pass(join: InviteJoinPort): JoinProgress = lock.withLock {
        try {
            passLocked(join)
        } finally {
            publish()
        }
    }

    /** Resumes the waiting joins, as [resumeAll]. */
    suspend fun resume() = resumeAll()

    /** Pass every held join once and clear anything spent. */
    suspend fun resumeAll() = lock.withLock {
        // Re-list from disk so joins not yet in [held] are picked up.
        for (j in try {
            io { joins.resume(filesDir) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LOG.log(Level.INFO, "invite joins unreadable: ${e.javaClass.simpleName}")
            // An unreadable store aborts the whole resume without a publish, unlike start, which
            // goes on.
            return@withLock
        }) {
            held.putIfAbsent(j.mailboxId, j)
        }
        for (j in held.values.toList()) {
            try {
                // A spent join only needs its sign-up code carried and its
                // mailbox cleared.
                if (io { j.needsCleanup() }) {
                    carry(j)
                    consume(j)
                } else {
                    passLocked(j)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // One failing join must not stop the others.
                LOG.log(Level.INFO, "invite join resume failed: ${e.javaClass.simpleName}")
            }
        }
        publish()
    }

    private suspend fun passLocked(join: InviteJoinPort): JoinProgress {
        // Spent with cleanup pending: the join already finished, so adopt its
        // list again, carry the sign-up code and clear the mailbox.
        if (io { join.needsCleanup() }) {
            // needsCleanup means the join already finished. Finish is called with empty slots and
            // no mailbox is read, so a repeat pass still yields the list.
            val list = adopt(io { join.finish(EMPTY) })
            carry(join)
            consume(join)
            return JoinProgress.Joined(list)
        }
        if (refused()) fail(join, JoinError.AccountDeleting)
        // A relay that is no longer honored fails the join before any token
        // is minted.
        if (inviteRelayRefused(join.relayUrl, cleartextRelays)) fail(join, JoinError.TestInvite)
        val mailer = api(join.relayUrl)
        val token = io { join.writeToken() }
        val read: suspend () -> Mailbox = { mailer.get(token, join.mailboxId) }
        val box = mailbox(join, read) ?: return gone(join)
        var slots = box.slots
        // The commit is posted only once. The local slots are updated so step sees it without
        // another read.
        if (slots.commit == null) {
            val commit = io { join.commitSlot() }
            mailbox(join) { mailer.putSlot(token, join.mailboxId, MailboxSlot.COMMIT, commit) } ?: return gone(join)
            slots = slots.copy(commit)
        }
        var next = step(join, slots)
        // After posting the reveal, step runs again, so the same pass can reach ShowCode or Ready.
        if (next is JoinStep.PostReveal) {
            val reveal = next.bytes
            mailbox(join) { mailer.putSlot(token, join.mailboxId, MailboxSlot.REVEAL, reveal) }
 ?: return gone(join)
            slots = slots.copy(reveal = reveal)
            next = step(join, slots)
        }
        return when (next) {
            is JoinStep.Waiting, is JoinStep.PostReveal -> JoinProgress.Waiting
            is JoinStep.ShowCode -> JoinProgress.ShowCode(next.code)
            is JoinStep.Ready -> {
                // The sealed pass comes from the mailbox read at the start of this pass. It is
                // opened before finish, which deletes the mailbox.
                keepSignupPass(join, box.signup)
                finish(join, slots)
            }
        }
    }

    private suspend fun step(join: InviteJoinPort, slots: MailboxSlots): JoinStep =
        try {
            io { join.step(slots) }
        } catch (e: CoreException.BadInvite) {
            fail(join, JoinError.AlreadyUsed)
        }

    private suspend fun finish(join: InviteJoinPort, slots: MailboxSlots): JoinProgress {
        val core = try {
            io { join.finish(slots) }
        } catch (e: CoreException.ListExists) {
            // The list this invite names is stored here, and this device is still on it.
            fail(join, JoinError.AlreadyOnList)
        }
        val list = adopt(core)
        record(list)
        carry(join)
        consume(join)
        return JoinProgress.Joined(list)
    }

    /** The mailbox is gone: adopt the list the port reports as joined, or
     *  fail the join as already used. */
    private suspend fun gone(join: InviteJoinPort): JoinProgress {
        val core = io { join.alreadyJoined() }
            ?: fail(join, JoinError.AlreadyUsed)
        val list = adopt(core)
        record(list)
        carry(join)
        // The mailbox is already gone, so no delete is sent before marking cleanup done.
        io { join.cleanedUp() }
        held.remove(join.mailboxId)
        return JoinProgress.Joined(list)
    }

    /** Delete the invite's mailbox, then record the port as cleaned up and
     *  drop it from [held]. Best effort: a failed delete is logged and the
     *  port is kept. */
    private suspend fun consume(j: InviteJoinPort) {
        try {
            val mailer = api(j.relayUrl)
            // A write token is taken again for the delete, since the one from the pass is not
            // kept.
            mailer.delete(io { j.writeToken() }, j.mailboxId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: MailboxException.Gone) {
            // Already gone: counts as deleted.
        } catch (e: Exception) {
            LOG.log(Level.INFO, "invite consume failed: ${e.javaClass.simpleName}")
            // Returning early keeps the port in held. A later resumeAll sees it as spent and
            // retries the delete.
            return
        }
        io { j.cleanedUp() }
        held.remove(j.mailboxId)
    }

    /** Save the sign-up code the invite carried, if any. Best effort. */
    private suspend fun carry(j: InviteJoinPort) {
        try {
            val code = io { j.signupCode() } ?: return
            saveSignupCode(code)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LOG.log(Level.INFO, "saving a carried sign-up code failed: ${e.javaClass.simpleName}")
        }
    }

    /** Open the sealed sign-up pass from the mailbox, then publish and save
     *  it. Best effort, like the code. */
    private suspend fun keepSignupPass(j: InviteJoinPort, sealed: ByteArray?) {
        val blob = sealed ?: return
        try {
            val pass = io { j.openSignupPass(blob) }
            _signupPass.value = pass
            saveSignupPass(pass)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LOG.log(Level.INFO, "the invite's sign-up pass did not open: ${e.javaClass.simpleName}")
        }
    }

    private suspend fun record(list: OpenList) {
        try {
            joined(list)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best effort: the join itself has already completed.
            LOG.log(Level.INFO, "recording a joined list failed: ${e.javaClass.simpleName}")
        }
    }

    // Returns Nothing, so callers use it as an expression. The join is dropped from held and its
    // error is recorded before the throw, even if cancel fails.
    private suspend fun fail(join: InviteJoinPort, error: JoinError): Nothing {
        try { io { join.cancel() } } catch (e: CancellationException) { throw e } catch (e: Exception) {
            LOG.log(Level.INFO, "invite join cancel failed: ${e.javaClass.simpleName}")
        }
        held.remove(join.mailboxId)
        _failed.update { it + (join.mailboxId to error) }
        throw JoinFailedException(error)
    }

    /** Run one mailbox call. Gone answers null, Conflict and Unauthorized
     *  fail the join, and an I/O failure is thrown as a
     *  [JoinFailedException]. */
    private suspend fun <T> mailbox(join: InviteJoinPort, call: suspend () -> T): T? =
        try {
            call()
        } catch (e: MailboxException.Gone) {
            null
        } catch (e: MailboxException.Conflict) {
            fail(join, JoinError.AlreadyUsed)
        } catch (e: MailboxException.Unauthorized) {
            fail(join, JoinError.NotALink)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // An I/O failure leaves the join held and unrecorded in failed, so it can be passed
            // again.
            throw JoinFailedException(joinErrorOf(e))
        }

    // Port calls block, so they run on the IO dispatcher. Mailbox calls are suspend functions and
    // are not wrapped.
    private suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }
}
