package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.Abandoned
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.InviteKind
import uniffi.tasks_core.InviteStage
import uniffi.tasks_core.MailboxSlots
import uniffi.tasks_core.OpenInvite
import uniffi.tasks_core.Registration

/**
 * Invites members to a list's sync group and tracks each invitation's outcome.
 *
 * @param refused whether registration was refused
 * @param legacyWindowOpen whether signup is open for code invitations
 */
class Inviter private constructor(
    private val sync: SyncPort,
    val listId: String,
    private val api: MailboxApi,
    private val register: suspend (Registration) -> Unit,
    private val push: suspend () -> Boolean,
    private val localChange: () -> Unit,
    private val memberNameOf: suspend (String) -> String?,
    private val onMembersChanged: suspend () -> Unit = {},
    private val signupCode: suspend () -> String? = { AccountStore.currentSignupCode() },
    private val signupPass: suspend () -> String? = { AccountStore.currentSignupPass() },
    private val refused: suspend () -> Boolean = { AccountStore.refused },
    private val legacyWindowOpen: suspend () -> Boolean = { AccountStore.legacyWindowOpen },
) {
    // Builds memberNameOf from the list's current members, so a member id that matches no member
    // is labelled SOMEONE. localChange defaults to doing nothing.
    constructor(
        list: OpenList,
        api: MailboxApi,
        register: suspend (Registration) -> Unit,
        push: suspend () -> Boolean,
        localChange: () -> Unit = {},
        onMembersChanged: suspend () -> Unit = {},
        signupCode: suspend () -> String? = { AccountStore.currentSignupCode() },
        signupPass: suspend () -> String? = { AccountStore.currentSignupPass() },
        refused: suspend () -> Boolean = { AccountStore.refused },
        legacyWindowOpen: suspend () -> Boolean = { AccountStore.legacyWindowOpen },
    ) : this(list.sync, list.id, api, register, push, localChange,
        memberNameOf = { memberId: String -> inviterMemberName(list)(memberId) ?: SOMEONE },
        onMembersChanged = onMembersChanged, signupCode = signupCode,
        signupPass = signupPass, refused = refused, legacyWindowOpen = legacyWindowOpen,
    )

    /** The relay token and group id this list syncs with. */
    private class Group(val token: String, val id: String)

    // Fails at construction, not at first invite, when the list's sync does not implement
    // InvitePort.
    private val port: InvitePort =
        sync as? InvitePort ?: throw IllegalArgumentException("not a core list")

    private val lock = Mutex()

    private val names = HashMap<String, String>()

    private val _outcomes = MutableStateFlow<Map<String, InviteOutcome>>(emptyMap())
    val outcomes: StateFlow<Map<String, InviteOutcome>> = _outcomes.asStateFlow()

    private val _unreachable = MutableStateFlow<Set<String>>(emptySet())
    val unreachable: StateFlow<Set<String>> = _unreachable.asStateFlow()

    private val _relayLimits = MutableStateFlow<Map<String, String>>(emptyMap())
    val relayLimits: StateFlow<Map<String, String>> = _relayLimits.asStateFlow()

    private val _steps = MutableStateFlow<Map<String, HostStep>>(emptyMap())
    val steps: StateFlow<Map<String, HostStep>> = _steps.asStateFlow()

    private val signupSlots = HashMap<String, ByteArray>()

    /** The group this list syncs in; fails when sync is not configured. */
    private suspend fun group(): Group {
        val info = sync.syncInfo()
        val token = sync.relayToken()
        val groupId = info.groupId
        // All three must be present: a configured group with no relay token or no group id still
        // counts as sync being off. Callers see this as an IOException.
        if (!info.configured || token == null || groupId == null) {
            throw IOException("sync is off for this list")
        }
        return Group(token, groupId)
    }

    // Only ports that also implement DevicePairingPort can pair devices; any other port throws
    // IllegalStateException here.
    private fun pairing(): DevicePairingPort = port as? DevicePairingPort ?: error("not the vault")


    /**
     * Opens a device-pairing invite, host side of the pairing, and returns
     * the invite. [code] also sets up the short-code rendezvous.
     * @throws AccountBeingDeletedException while the account is being deleted
     * @throws CoreException.UnpairInProgress while an unpair is in progress
     * @throws MailboxNotCreatedException when the mailbox could not be created
     */
    suspend fun createDevicePairing(code: Boolean) =
        lock.withLock {
            /**
             * Checked under the lock, so the deletion and unpair checks and invite creation never
             * interleave with other holders of the lock.
             */
            if (refused()) throw AccountBeingDeletedException()
            val inviteModule = pairing()
            group()
            // Refuse while an unpair is in progress.
            if (inviteModule.unpairInProgress()) throw CoreException.UnpairInProgress()
            val invite = inviteModule.createDevicePairing(code)
            /**
             * This runs before any mailbox call, so listeners hear of the new invite even if
             * posting later fails.
             */
            localChange()
            val setup = invite.codeSetup
            if (setup == null) {
                try {
                    postMailbox(invite)
                } catch (e: CancellationException) {
                    throw e
                } catch (cause: Exception) {
                    // Here the failure is wrapped with the mailbox id and the mailbox is not
                    // rolled back.
                    throw MailboxNotCreatedException(invite.mailboxId, cause)
                }
            } else {
                // Post the mailbox, write the PAKE host slot, allocate the
                // nameplate and register the pairing code; any failure other
                // than cancellation rolls the mailbox back.
                try {
                    postMailbox(invite)
                    val owned = group()
                    api.putSlot(owned.token, invite.mailboxId, MailboxSlot.PAKE_HOST, setup.pakeHost)
                    val wakeId =
                        api.allocateNameplate(owned.token, invite.mailboxId, setup.writeToken)
                    inviteModule.pairingCode(invite.mailboxId, wakeId)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the general catch, so a cancelled coroutine
                    // leaves the mailbox in place and the caller sees a CancellationException.
                    throw e
                } catch (failure: Exception) {
                    // Any other failure in the code path removes the mailbox, then rethrows the
                    // original exception unwrapped.
                    rollback(invite.mailboxId)
                    throw failure
                }
            }
            // Prefer the stored invite when one can be read back.
            current(invite.mailboxId) ?: invite
        }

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
                    if (limit != null) it + (open.mailboxId to limit)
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

    /**
     * Push the invite one round through the mailbox: post the envelope if need be, read the slots,
     * step, and approve once the invite is held. Returns null when there is no step to report.
     */
    private suspend fun advance(start: OpenInvite): HostStep? {
        val id = start.mailboxId
        // Abandoned: finish the teardown.
        if (start.stage == InviteStage.ABANDONED) {
            // Only an invite with a code setup has a mailbox to revoke before the teardown.
            if (start.codeSetup != null) revokeMailbox(id)
            finishAbandon(id, start.revokeDevice)
            return null
        }
        if (start.stage == InviteStage.CREATED) postMailbox(start)
        val slots = read(id) ?: return null
        val step = step(id, slots)
        // A wrong code is reported once; step has already rolled the invite back.
        if (step is HostStep.WrongCode) return step
        val invite = current(id) ?: return null
        val stage = invite.stage ?: return null
        // Below HELD there is nothing to approve yet, so the step is reported as is; an abandoned
        // invite is never approved here.
        if (stage < InviteStage.HELD || stage == InviteStage.ABANDONED) return step
        try {
            approveLocked(id)
        } catch (e: InviteNotYetException) {
            // Not approvable yet: still report the step below.
        } catch (e: InviteExpiredException) {
            // An expired invite reports nothing, even though the step already ran.
            return null
        }
        // Report the step only while the invite is still open.
        return if (current(id) != null) step else null
    }

    /** Read the slots; a gone mailbox ends the invite. */
    private suspend fun read(id: String): MailboxSlots? =
        try {
            val token = group().token
            api.get(token, id).slots
        } catch (gone: MailboxException.Gone) {
            ended(id, gone)
            null
        }

    /**
     * The mailbox is gone. An invite whose payload was sent counts as delivered when the mailbox was
     * consumed, or in any case for a vault invite; everything else expires.
     */
    private suspend fun ended(id: String, gone: MailboxException.Gone) {
        val invite = current(id)
        // A null invite fails the stage check below, so an unknown invite always expires, and
        // "consumed" alone never counts unless the payload was sent.
        val consumedMeansDelivered = gone.reason == "consumed" || invite?.kind == InviteKind.VAULT
        if (consumedMeansDelivered && invite?.stage == InviteStage.PAYLOAD_SENT) {
            delivered(id)
        } else {
            expire(id)
        }
    }

    private suspend fun delivered(id: String) {
        signupSlots.remove(id)
        // Prefer the name captured earlier, then the member's name.
        val name = synchronized(names) { names.remove(id) }?.takeIf { it.isNotBlank() }
            ?: memberName(id)
            ?: "Someone"
        port.dropInvite(id)
        _steps.update { it - id }
        _outcomes.update { it + (id to InviteOutcome.Joined(name)) }
    }

/** Name of the member behind the device registered for invite [id]; null if none is known or the lookup fails. */
    private suspend fun memberName(id: String): String? =
        try {
            port.deviceMember(port.inviteRegistration(id).deviceId)?.let { memberNameOf(it) }
        } catch (e: CancellationException) {
            // CancellationException is an Exception too, so it is rethrown first; otherwise a
            // cancelled lookup would come back as a null name and the coroutine would carry on.
            throw e
        } catch (e: Exception) {
            null
        }

    private fun joined(id: String) = _outcomes.value[id] is InviteOutcome.Joined

/** Runs one invite step. A key the host hands over is posted to the group's mailbox
 *  and the step is run again with it; a confirmed name is remembered for [id]. */
    private suspend fun step(id: String, slots: MailboxSlots): HostStep {
        val first = port.inviteStep(id, slots)
        // A wrong code: roll back the invite, forget its name and record the outcome.
        if (first is HostStep.WrongCode) {
            rollback(id)
            synchronized(names) { names.remove(id) }
            // update retries on contention, so outcomes recorded at the same time for other
            // invites are kept.
            _outcomes.update { it + (id to InviteOutcome.WrongCode) }
            return first
        }
        val result =
            if (first is HostStep.PostKey) {
                val g = group()
                api.putSlot(g.token, id, MailboxSlot.KEY, first.bytes)
                // The second step is run with the bytes that were just posted.
                port.inviteStep(id, slots.copy(key = first.bytes))
            } else {
                first
            }
        if (result is HostStep.Confirm) synchronized(names) { names[id] = result.name }
        return result
    }

  /**
   * Moves an invite through its stages: holds the mailbox, registers and admits
   * the guest, and delivers the payload. A re-run resumes from the stored stage.
   */
  private suspend fun approveLocked(id: String) {
    val inv = current(id) ?: throw CoreException.NotFound()
    // An abandoned invite finishes its teardown and then counts as expired.
    if (inv.stage == InviteStage.ABANDONED) {
      finishAbandon(id, inv.revokeDevice)
      throw InviteExpiredException()
    }

    val slots = read(id)
    if (slots == null) {
      // No mailbox slots: done only if the guest already joined.
      if (joined(id)) return
      throw InviteExpiredException()
    }

    // The core decides; a wrong code ends the approval.
    if (step(id, slots) is HostStep.WrongCode) throw InviteExpiredException()

    /**
     * Re-read after step, which may have advanced the stored stage; inv still holds the stage from
     * before it.
     */
    val code = current(id) ?: throw CoreException.NotFound()
    var stage = code.stage ?: throw CoreException.NotFound()
    if (stage < InviteStage.CONFIRMING) throw CoreException.NotReady()

    val group = group()

    if (stage == InviteStage.CONFIRMING) {
      // A vault invite is not held while an unpair is running.
      if (inv.kind == InviteKind.VAULT && pairing().unpairInProgress()) {
        throw CoreException.UnpairInProgress()
      }
      try {
        api.hold(group.token, id)
      } catch (e: MailboxException) {
        // Unauthorized propagates without expiring the invite; any other mailbox failure expires
        // it.
        if (e is MailboxException.Unauthorized) {
          throw e
        }
        expire(id)
        throw InviteExpiredException()
      }
      // CONFIRMING -> HELD; a re-Approve reads HELD and skips the hold.
      port.inviteHeld(id)
      stage = InviteStage.HELD
    }

    /**
     * Covers both HELD and REGISTERED, so a re-run at either stage registers and admits again;
     * later stages skip this block.
     */
    if (stage <= InviteStage.REGISTERED) {
      register(port.inviteRegistration(id))
      port.inviteAdmit(id)
      onMembersChanged()
    }

    val payload = payload(id)

    // List invites get a signup pass before the payload goes up.
    if (inv.kind == InviteKind.LIST) {
      try {
        putSignupPass(group.token, id)
      } catch (gone: MailboxException.Gone) {
        ended(id, gone)
        if (joined(id)) return
        throw InviteExpiredException()
      }
    }

    try {
      api.putSlot(group.token, id, MailboxSlot.PAYLOAD, payload)
    } catch (gone: MailboxException.Gone) {
      // A closed mailbox counts as success when the guest has already joined, otherwise as expiry.
      ended(id, gone)
      if (joined(id)) return
      throw InviteExpiredException()
    }

    /**
     * Reached only after the payload upload succeeded.
     */
    delivered(id)
  }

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
                return port.invitePayload(id, signup.orEmpty())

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

    /** Drops an open invite, fencing any device it enrolled. */
    private suspend fun abandon(id: String) {
        signupSlots.remove(id)
        // Read the kind before the invite is abandoned and its step removed, because pushAbandon
        // needs it afterwards.
        val vault = current(id)?.kind == InviteKind.VAULT
        val abandoned = port.inviteAbandon(id)
        // The step is removed before any network call, so it disappears from observers even if the
        // revoke below throws.
        _steps.update { it - id }
        finishAbandon(id, abandoned.revokeDevice)
        pushAbandon(abandoned, vault)
    }

    private suspend fun pushAbandon(
        abandoned: Abandoned,
        vault: Boolean,
    ) {
        // Nothing here to write — except a removed member, or a device fenced by a vault invite.
        val fenced =
            abandoned.removedMember != null ||
                (vault && abandoned.revokeDevice != null)
        // The push result is ignored, so a failed push does not undo the abandon.
        if (fenced) push()
    }

    /** Undoes a created invite: deletes its mailbox, then fences and drops it. */
    private suspend fun rollback(id: String) {
        val vault = current(id)?.kind == InviteKind.VAULT
        val abandoned = port.inviteAbandon(id)
        _steps.update { it - id }
        try {
            // The mailbox is deleted before fencing. If this fails, the device is not fenced,
            // dropInvite is not called and nothing is pushed.
            revokeMailbox(id)
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate.
            throw cancelled
        } catch (e: Exception) {
            // Only the exception type is logged, not its message.
            LOG.log(Level.INFO, "pairing revoke failed: ${e::class.java.simpleName}")
            return
        }
        finishAbandon(id, abandoned.revokeDevice)
        pushAbandon(abandoned, vault)
    }

    /** Deletes the invite's mailbox; one already gone counts as done. */
    private suspend fun revokeMailbox(id: String) {
        try {
            // A mailbox that is already gone counts as deleted, so a repeated rollback still
            // reaches finishAbandon.
            api.delete(group().token, id)
        } catch (gone: MailboxException.Gone) {
            // Dead is what we wanted.
        }
    }

    /** Fences the revoked device, if any, then drops the invite and its step. */
    private suspend fun finishAbandon(
        id: String,
        revokeDevice: String?,
    ) {
        // A null device means the invite enrolled none, so no revoke call is made.
        if (revokeDevice != null) {
            val group = group()
            api.revokeDevice(group.token, group.id, revokeDevice)
        }
        port.dropInvite(id)
        // When the step is already gone, this removal changes nothing.
        _steps.update { it - id }
    }

    companion object {
        // Fallback label for a device id that matches no member of the list.
        const val SOMEONE = "Someone"
        const val VAULT = "vault"

        private val LOG: Logger = Logger.getLogger("Inviter")

        /** Builds the inviter for vault pairing; [vault] must be a [DevicePairingPort]. */
        fun forVault(
            vault: SyncPort,
            api: MailboxApi,
            register: suspend (Registration) -> Unit,
            push: suspend () -> Boolean,
            localChange: () -> Unit = {},
            refused: suspend () -> Boolean = { false },
        ): Inviter {
            // Any other port throws IllegalArgumentException before an inviter is built.
            require(vault is DevicePairingPort) { "not the vault" }
            return Inviter(
                vault,
                VAULT,
                api,
                register,
                push,
                localChange,
                memberNameOf = { null },
                refused = refused,
            )
        }
    }
}
