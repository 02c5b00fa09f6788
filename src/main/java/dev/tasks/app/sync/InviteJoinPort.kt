package dev.tasks.app.sync

import uniffi.tasks_core.JoinStep
import uniffi.tasks_core.MailboxSlots
import uniffi.tasks_core.TasksCore

/**
 * The joiner's half of the invite handshake, as driven by the join coordinator.
 */
interface InviteJoinPort {
  /** The mailbox the handshake runs through. */
  val mailboxId: String

  /** The relay the joiner dialed. */
  val relayUrl: String

  /** The joiner's write token on the relay. */
  fun writeToken(): String

  /** The commit the coordinator puts into the mailbox's commit slot. */
  fun commitSlot(): ByteArray

  /** The core, when this join has already completed. */
  fun alreadyJoined(): TasksCore?

  /** Advance the handshake with the mailbox's current slots. */
  fun step(slots: MailboxSlots): JoinStep

  /** Open the signup pass the host sealed to this joiner. */
  fun openSignupPass(sealed: ByteArray): String

  /** Complete the join and hand back the opened core. */
  fun finish(slots: MailboxSlots): TasksCore

  /** The signup code for this join. */
  fun signupCode(): String?

  /** True when this join still has leftovers to clean up. */
  fun needsCleanup(): Boolean

  /** Record that the cleanup has been done. */
  fun cleanedUp()

  /** Close and release this join. */
  fun cancel()
}
