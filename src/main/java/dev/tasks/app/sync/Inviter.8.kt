package dev.tasks.app.sync

import uniffi.tasks_core.CoreException
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.InviteKind
import uniffi.tasks_core.InviteStage
import uniffi.tasks_core.Registration

class Inviter(
  private val api: MailboxApi,
  private val register: suspend (Registration) -> Unit,
  private val onMembersChanged: suspend () -> Unit,
  private val port: InvitePort,
) {
  companion object {
    const val VAULT = "vault"
  }

  private class Group(val token: String, val id: String)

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

}
