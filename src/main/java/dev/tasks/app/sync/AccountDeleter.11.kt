package dev.tasks.app.sync

import uniffi.tasks_core.Role

class AccountDeleter(private val steps: DeletionSteps) {
    private suspend fun listStep(list: DeletionList, p: Progress): ListStep {
        val listId = list.id
        if (p.contains(listDone(listId))) return ListStep.Done

        val info = list.syncInfo()
        val group = info.groupId
        if (!info.configured || group == null) return ListStep.Done

        // A removed list that we are not leaving needs nothing more.
        if (list.removed() && !p.contains(leaving(listId))) {
            p.mark(listDone(listId))
            return ListStep.Done
        }

        // Ownership was already handed over; only leaving is left.
        if (!p.contains(handed(listId))) {
            val members = list.members()
            val me = members.firstOrNull { it.isYou }
            val owner = members.firstOrNull { it.role == Role.OWNER && it.active }
            val iAmOwner = me != null && owner?.memberId == me.memberId
            val keptPick = p.pickFor(listId)

            // A non-owner with no kept pick skips the handover and goes straight to leaving.
            if (keptPick == null) {
                if (iAmOwner) {
                    val choice = choiceOf(list, members)
                    if (choice != null) return ListStep.Needs(choice)
                    // No one left to take over: erase the whole group.
                    return erase(list, group, p)
                }
            } else {
                val target: String
                if (iAmOwner) {
                    if (members.any { it.memberId == keptPick && it.active && !it.isYou }) {
                        list.transferOwner(keptPick)
                        target = keptPick
                    } else {
                        // The kept pick is no longer a valid owner; ask again.
                        p.dropPick(listId)
                        val choice = choiceOf(list, members) ?: return ListStep.Behind
                        return ListStep.Needs(choice)
                    }
                } else {
                    // A non-owner with a kept pick waits for the current active owner; with none,
                    // the step is behind.
                    target = owner?.memberId ?: return ListStep.Behind
                }

                steps.push(list)
                // Ownership is sent only after every local log entry has been echoed back;
                // otherwise the step reports behind.
                if (list.logUnechoed()) return behindOn(list)
                steps.sendOwner(list)
                // Handed is marked only once the relay shows the target as owner, so a retry
                // repeats push and send rather than leaving without a handover.
                if (!steps.ownerAtRelay(list, target)) return ListStep.Behind
                p.mark(handed(listId))
            }
        }

        return leave(list, p)
    }
}
