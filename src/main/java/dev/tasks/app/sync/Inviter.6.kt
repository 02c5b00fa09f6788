package dev.tasks.app.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.InviteKind
import uniffi.tasks_core.InviteStage
import uniffi.tasks_core.MailboxSlots
import uniffi.tasks_core.OpenInvite

class Inviter(
    private val api: MailboxApi,
    private val port: InvitePort,
) {
    private val _outcomes = MutableStateFlow<Map<String, InviteOutcome>>(emptyMap())
    private val _steps = MutableStateFlow<Map<String, HostStep>>(emptyMap())
    // Signup slots per mailbox id, dropped once the invite is delivered.
    private val signupSlots = HashMap<String, ByteArray>()
    private val names = HashMap<String, String>()

    private class Group(val token: String, val id: String)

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
        // A wrong code reports nothing this round.
        if (step is HostStep.WrongCode) return null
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

    companion object {
        const val VAULT = "vault"
    }
}
