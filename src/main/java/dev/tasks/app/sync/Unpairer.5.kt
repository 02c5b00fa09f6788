package dev.tasks.app.sync

class Unpairer(private val journal: VaultJournal) {

    inner class Pass {
        // Recovery device ids per source that still have to be revoked.
        private val owedRecovery = hashMapOf<String, MutableSet<String>>()
        val starts = hashMapOf<String, ULong>()

        /**
         * True only if the port retired at least one id; those ids become owed for revokeRecovery.
         */
        suspend fun retireRecovery(s: String, sync: SyncPort): Boolean = (sync as? RecoveryDevicesPort)
            ?.let { port -> step("retire:$s") { port.retireRecoveryDeviceIds() } }?.takeIf { it.isNotEmpty() }
            ?.also { owedRecovery.getOrPut(s) { hashSetOf() }.addAll(it) } != null

        suspend fun revokeRecovery(s: String, sync: SyncPort) {
            val owed = owedRecovery[s] ?: return
            val port = sync as? RecoveryDevicesPort ?: return
            // Loops over a sorted copy, so removing from owed here is allowed; an id leaves owed
            // only after its revoke step returns, keeping failed ones owed.
            for (id in owed.sorted()) {
                revoke(s, sync, id)
                step("revoke:$s") { port.revokeRecoveryDeviceId(id) }
                owed.remove(id)
            }
        }

        suspend fun settleRevokes(s: String, sync: SyncPort) {
            val port = sync as? RecoveryDevicesPort ?: return
            val me = step("status:$s") { sync.status().deviceId }
            // Pending revocations, leaving out this device itself.
            val surplus = step("pending:$s") { port.pendingRevocationIds() }.filter { it != me }
            for (id in surplus) {
                revoke(s, sync, id)
                step("revoke:$s") { port.settleRevocationId(id) }
            }
        }
    }
}
