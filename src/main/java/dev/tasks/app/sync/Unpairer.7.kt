package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import java.util.concurrent.CancellationException
import uniffi.tasks_core.VaultDevice

class Unpairer {

    private inner class Pass {

        /**
         * Seeds recovery for [listId] while recovering. True when the seed step produced a result.
         */
        suspend fun pendingRecovery(listId: String): Boolean {
            if (!recovering()) return false
            return step("seed:$listId") { pendingRecoverySeed(listId) } != null
        }

        /**
         * True when the list's sync port reports it removed, or the vault cut-off check yields a
         * result. Any other failure counts as not cut off; cancellation is passed on.
         */
        suspend fun cutOff(list: OpenList, devices: List<VaultDevice>): Boolean =
            try {
                // The vault check runs only when the port does not already report the list
                // removed.
                list.sync.removed() || vaultCutOff(list, devices) != null
            } catch (err: CancellationException) {
                // CancellationException is itself an Exception, so it must be rethrown here or the
                // catch below would swallow coroutine cancellation.
                throw err
            } catch (err: Exception) {
                false
            }

        suspend fun group(
            device: VaultDevice,
            name: String,
            port: UnpairPort,
            sync: SyncPort,
            target: String,
            list: OpenList,
            vaultEpoch: Long,
            devices: List<VaultDevice> = emptyList(),
        ): Boolean {
            // Retries the whole group up to four times.
            for (i in 0 until 4) {
                // Attempts run back to back with no pause, and the first success ends the loop.
                if (groupOnce(device, name, port, sync, target, list, vaultEpoch, devices)) return true
            }
            return false
        }
    }
}
