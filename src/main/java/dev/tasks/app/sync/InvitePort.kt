package dev.tasks.app.sync

import uniffi.tasks_core.Abandoned
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.MailboxSlots
import uniffi.tasks_core.OpenInvite
import uniffi.tasks_core.Registration
import uniffi.tasks_core.Role

/**
 * The host's side of invites, as the core exposes it.
 */
interface InvitePort {
  /** Create a new invite. */
  suspend fun createInvite(): OpenInvite

  /** Open invites across lists. */
  suspend fun openInvites(): List<OpenInvite>

  /** A member's display name for a device. Null when unknown. */
  suspend fun deviceMember(deviceId: String): String?

  /** Drop an invite. */
  suspend fun dropInvite(mailboxId: String)

  /** What the core needs to register the invite's mailbox. */
  suspend fun inviteRegistration(mailboxId: String): Registration

  /** The invite payload for [signupCode]. */
  suspend fun invitePayload(mailboxId: String, signupCode: String): ByteArray

  /** Seal the signup pass for the joiner. */
  suspend fun inviteSealSignupPass(mailboxId: String, pass: String): ByteArray

  /** Abandon the invite. */
  suspend fun inviteAbandon(mailboxId: String): Abandoned

  /** Admit the joiner. */
  suspend fun inviteAdmit(mailboxId: String)

  /** Mark the invite as held. */
  suspend fun inviteHeld(mailboxId: String)

  /** Record that the relay created this mailbox. */
  suspend fun inviteMailboxCreated(mailboxId: String)

  /** Advance the host's handshake with the mailbox's current slots. */
  suspend fun inviteStep(mailboxId: String, slots: MailboxSlots): HostStep

  /** Who I am in this list. */
  suspend fun myRole(): Role?

  /** Set the name on this device. */
  suspend fun setMyName(name: String)
}
