/*
 * Wraps a single InviteJoin binding object behind the InviteJoinPort interface. Every member
 * forwards to the wrapped join, which holds all of the join's progress state.
 */
package dev.tasks.app.sync

import uniffi.tasks_core.InviteJoin
import uniffi.tasks_core.JoinStep
import uniffi.tasks_core.MailboxSlots
import uniffi.tasks_core.TasksCore

/** Thin passthrough from the generated UniFFI binding to the [InviteJoinPort] seam. */
class RustInviteJoin(private val join: InviteJoin) : InviteJoinPort {
    /**
     * These two values are read once at construction and cached, whereas every method below
     * queries the wrapped join on each call.
     */
    override val mailboxId: String = join.mailboxId()
    override val relayUrl: String = join.relayUrl()
    override fun writeToken(): String = join.writeToken()
    override fun commitSlot(): ByteArray = join.commitSlot()
    override fun step(slots: MailboxSlots): JoinStep = join.step(slots)
    override fun finish(slots: MailboxSlots): TasksCore = join.finish(slots)
    override fun alreadyJoined(): TasksCore? = join.alreadyJoined()
    override fun needsCleanup(): Boolean = join.needsCleanup()
    override fun signupCode(): String? = join.signupCode()
    /**
     * Forwards to inviteOpenSignupPass, the binding's name for this operation.
     */
    override fun openSignupPass(sealed: ByteArray): String = join.inviteOpenSignupPass(sealed)
    override fun cleanedUp() = join.cleanedUp()
    override fun cancel() = join.cancel()
}
