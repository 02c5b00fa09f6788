/*
 * Declares the operations InviteJoin runs on its native handle. step and finish take MailboxSlots,
 * and alreadyJoined and signupCode may return null.
 */
package uniffi.tasks_core

interface InviteJoinInterface {
    fun `alreadyJoined`(): TasksCore?
    fun `cancel`()
    fun `cleanedUp`()
    fun `commitSlot`(): kotlin.ByteArray
    fun `finish`(`slots`: MailboxSlots): TasksCore
    fun `inviteOpenSignupPass`(`sealed`: kotlin.ByteArray): kotlin.String
    fun `mailboxId`(): kotlin.String
    fun `needsCleanup`(): kotlin.Boolean
    fun `relayToken`(): kotlin.String
    fun `relayUrl`(): kotlin.String
    fun `signupCode`(): kotlin.String?
    fun `step`(`slots`: MailboxSlots): JoinStep
    fun `writeToken`(): kotlin.String
    companion object
}
