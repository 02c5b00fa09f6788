package dev.tasks.app.sync

import kotlin.comparisons.maxOf
import uniffi.tasks_core.GroupStart
import uniffi.tasks_core.UnpairStatus
import uniffi.tasks_core.VaultDevice

/**
 * Unpairs a peer's target device: unpairs it on the relay when the relay still
 * lists it, flushes the list, revokes its grants and, where this device is admin,
 * rotates once the relay reports the unpair.
 */
class Unpairer {
    /** One unpair pass: the epoch starts and revokes it holds. */
    private inner class Pass {
        private val starts = HashMap<String, ULong>()
        private val revoked = HashSet<String>()

        suspend fun fullPath(
            peer: String,
            port: UnpairPort,
            sync: SyncPort,
            target: String,
            listId: String,
            initial: UnpairStatus,
            beforeRotate: suspend () -> Unit,
            hasRecovery: Boolean,
        ): Boolean {
            var status = initial
            val iShare = admin(peer, port, listId)
            val available = step("status:$peer") { relayDevices(port) }
            // A target the relay no longer lists skips the relay unpair and flush.
            if (target in available) {
                step("unpair:$peer") { unpairOnRelay(port, target) }
                if (hasRecovery) retireRecovery(peer, sync)
                flushed("unpair-flush:$peer", listId)
            }
            revoke(peer, sync, target)
            // Withdraw the recovery grant as well before checking the relay status.
            if (hasRecovery) revokeRecovery(peer, sync)
            if (!status.unpairedOnRelay) {
                status = step("status:$peer") { fetchStatus(port, target) }
            }
            if (iShare) {
                // Rotate only once the relay reports the unpair and neither a rotation nor a
                // pending one exists.
                if (
                    status.unpairedOnRelay &&
                    !status.rotatedOnRelay &&
                    !status.rotationPending
                ) {
                    beforeRotate()
                    rotate(peer, port, listId)
                    // Re-read the status so the return value reflects the rotation just made.
                    status = step("status:$peer") { refreshStatus(port, target) }
                }
                return status.unpairedOnRelay &&
                    "$target/$peer" in revoked &&
                    status.rotatedOnRelay
            } else if (status.unpairedOnRelay && "$target/$peer" in revoked) {
                // A non-admin settles its own revokes once the relay confirms the unpair.
                settleRevokes(peer, sync)
                return true
            }
            // False means the unpair is not yet settled.
            return false
        }

        suspend fun start(
            device: VaultDevice,
            peer: String,
            initial: UnpairStatus,
            vaultEpoch: ULong,
        ): ULong? {
            // Each peer gets at most one epoch start per pass; later calls reuse the cached epoch
            // instead of holding a new one.
            starts[peer]?.let { return it }
            // Start from whichever epoch is newer, e.g. relay 4 and vault 6 give 6.
            val epoch = maxOf(initial.epochOnRelay, vaultEpoch)
            return when (val start = step("start:$peer") { holdStart(device, peer, epoch) }) {
                is GroupStart.Started -> start.epoch.also { starts[peer] = it }
                // Done yields null and caches nothing for this peer.
                GroupStart.Done -> null
            }
        }
    }
}
