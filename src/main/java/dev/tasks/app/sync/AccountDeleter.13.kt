package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Role

class AccountDeleter(
    private val vault: DeletionVault,
    private val relay: AccountRelay,
    /** The relay session to call with, or null when there is none. */
    private val auth: suspend () -> AccountAuth?,
    private val steps: DeletionSteps,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** Set once a step has failed in a way that will not go away on retry. */
    private var permanent = false

    /** When the tombstone was last read. */
    private var tombstoneReadAt: Long? = null

    private suspend fun leave(list: DeletionList, p: Progress): ListStep {
        val id = list.id

        if (!p.contains(leaving(id))) p.mark(leaving(id))

        val l = list
        if (!l.removed()) l.myRole()?.let { l.leaveList() }
        steps.push(l)

        // An unechoed log keeps the list behind before ownership is handed on or any member is
        // revoked.
        if (!l.removed() && l.logUnechoed()) return behindOn(l)

        // Hand ownership on before the members are revoked.
        steps.sendOwner(l)

        // Revoke the list's members
        val report = steps.revoke(l)
        when {
            report.refused.isNotEmpty() -> {
                permanent = true

                return ListStep.Behind
            }

            // Without revoking itself, the list counts as done only once it is removed and no
            // revokes are pending.
            !report.revokedSelf && (!l.removed() || l.pendingRevokes().isNotEmpty()) ->
                return ListStep.Behind
        }

        p.mark(listDone(id))

        return ListStep.Done
    }

    /**
     * Reports the list as behind, and records a permanent failure when the steps say the list
     * was refused.
     */
    private suspend fun behindOn(l: DeletionList): ListStep {

        if (steps.refused(l)) {
            permanent = true
        }

        return ListStep.Behind
    }

    /**
     * Finishes the deletion on the relay with [finalLog]. Without a session, or when that call
     * fails, reads the group's tombstone instead (at most once every 15 seconds) and verifies it.
     *
     * @return whether the deletion is confirmed.
     */
    private suspend fun finish(group: String, finalLog: ByteArray?): Boolean {
        auth()?.run {
            try {
                relay.finishDelete(this, finalLog)

                return true
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine is not logged or counted as a failed call.
                throw e
            } catch (e: Exception) {
                log("finish-delete", e)

                if (e.isPermanent()) {
                    permanent = true
                }
            }
        }

        val now = clock()
        val last = tombstoneReadAt

        // Read the tombstone at most once every 15 seconds.
        if (last == null || now - last >= 15_000L) {
            // The time is stored before the read, so a read that fails or finds no tombstone also
            // waits the full 15 seconds.
            tombstoneReadAt = now
        } else {
            return false
        }

        val read = try {
            relay.tombstone(group)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("tombstone", e)

            return false
        }
        // Only a Deleted tombstone is verified; any other read leaves the deletion unconfirmed.
        if (read !is TombstoneRead.Deleted) return false

        return vault.verifyTombstone(read.log)
    }

    /**
     * Whom to hand a list to: its other active administrators and owners first, then its
     * members, in the order they are given. Null when no other active member is left.
     */
    private suspend fun choiceOf(l: DeletionList, members: List<MemberInfo>): NextOwnerChoice? {
        val others = members.filter { it.active && !it.isYou() }
        if (others.isEmpty()) return null

        // Admins and owners come before plain members; an active member with any other role is
        // left out of the choice.
        return NextOwnerChoice(l.id, l.name, others.filter { it.role == Role.ADMIN || it.role == Role.OWNER } + others.filter { it.role == Role.MEMBER })
    }

}
