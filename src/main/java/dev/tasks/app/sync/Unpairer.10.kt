package dev.tasks.app.sync

import uniffi.tasks_core.UnpairStatus

class Unpairer {
    inner class Pass {
        /**
         * Entries have the form "target/s", which the final checks look up.
         */
        private val revoked = java.util.HashSet<String>()

        /**
         * Completes a never-added delete. The target is revoked first. As admin, the group is
         * rotated when the relay epoch has not moved past [l] and no rotation is pending;
         * otherwise the revoke is flushed and the status re-read. Without admin rights the
         * recovery entries are retired and revoked, flushed and the revokes settled.
         */
        suspend fun neverAddedPath(
            s: String,
            port: UnpairPort,
            sync: SyncPort,
            target: String?,
            listId: String?,
            initial: UnpairStatus,
            l: ULong,
            beforeRotate: suspend () -> Unit = {},
        ): Boolean {
            if (target != null) revoke(s, sync, target)
            var status = initial
            return if (admin(s, port, listId)) {
                // An epoch already past l or a pending rotation skips rotating; with no target,
                // status stays initial.
                if (status.epochOnRelay > l || status.rotationPending) {
                    if (target != null) {
                        flushed("revoke-flush:$s", listId)
                        status = step("status:$s") { port.groupStatus(s, target) }
                    }
                } else {
                    beforeRotate()
                    rotate(s, port, listId)
                    status = step("status:$s") { port.groupStatus(s, target) }
                }
                // Success rests on the re-read status: never-added, relay epoch past l, and the
                // target's revoke recorded.
                status.neverAdded && status.epochOnRelay > l &&
                    (target == null || "$target/$s" in revoked)
            } else {
                if (retireRecovery(s, sync)) flushed("retire-flush:$s", listId)
                revokeRecovery(s, sync)
                flushed("revoke-flush:$s", listId)
                settleRevokes(s, sync)
                // The group status is never consulted here.
                return target == null || "$target/$s" in revoked
            }
        }
    }
}
