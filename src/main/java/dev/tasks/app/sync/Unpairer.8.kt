package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import uniffi.tasks_core.UnpairStatus
import uniffi.tasks_core.VaultDevice

class Unpairer {
    /**
     * One unpair pass, held in memory. It remembers every device/key group it has marked.
     */
    inner class Pass {
        private val marked: MutableList<String> = ArrayList()

        /**
         * Unpairs one key group of [device] and marks it. Returns false when the group's path fails, in
         * which case nothing is recorded or marked for it.
         */
        suspend fun groupOnce(
            device: VaultDevice,
            key: String,
            port: UnpairPort,
            sync: SyncPort,
            target: String?,
            list: OpenList?,
            vaultEpoch: ULong,
            devices: List<VaultDevice>,
        ): Boolean {
            val listId = list?.id
            flushed("flush:$key", listId)
            val status: UnpairStatus = step("status:$key") { port.status(target) }
            // Built lazily, so the pending devices are read from marked when a path calls it, not
            // now; this device is always left out.
            val before: suspend () -> Unit = {
                val pending = devices.filter { it != device && "${it.vaultDeviceId}/$key" !in marked }
                sync.beforeRevoke(key, port, target, listId, pending)
            }
            val ok = if (target == null || status.neverAdded) {
                // No start to continue from: the group is already settled.
                val opCount = start(device, key, status, vaultEpoch) ?: return true
                neverAddedPath(key, port, sync, target, listId, status, opCount, before)
            } else {
                fullPath(key, port, sync, target, listId, status, before, true)
            }
            if (!ok) return false
            if (list != null) {
                step("record:$key") { recordDiscarded(list) }
            }
            // Only the full path, which has a target, gets a revoked mark.
            if (list != null && target != null && !status.neverAdded) {
                step("revoked-mark:$key") { markRevoked(device, key, target) }
            }
            step("mark:$key") { markUnpaired(device, key) }
            // Added only after the mark step, so later groups in this pass drop this device/key
            // from their pending list.
            marked += "${device.vaultDeviceId}/$key"
            flushed("mark-flush:$key", null)
            return true
        }
    }
}
