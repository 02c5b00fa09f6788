package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultPort
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.VaultDevice
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Unpairs vault devices: the vault group first, then each list. [lists] is read again for every
 * device.
 */
class Unpairer(
    private val vault: VaultPort,
    private val lists: () -> List<OpenList>,
) {
    /** A named step that failed, with its error. */
    private class StepFailed(val step: String, val error: String) : Exception(step)

    /** One walk over the vault's devices; [device] handles one of them. */
    private inner class Pass {
        private val unpaired = mutableListOf<String>()
        private val left = mutableListOf<String>()
        private val failures = mutableListOf<UnpairFailure>()
        private val blocked = mutableListOf<UnpairBlocked>()
        val unreachable = mutableListOf<String>()

        // Started marks from the device's unpair progress, reloaded for each device.
        private val starts = HashMap<String, ULong>()

        suspend fun device(device: VaultDevice) {
            val vaultDeviceId = device.vaultDeviceId

            // Steps finished or found unreachable in an earlier pass are skipped.
            val done = (device.unpair?.done.orEmpty() + device.unpair?.unreachable.orEmpty()).toMutableSet()
            // Cleared first so that started marks from the previous device never carry over to
            // this one.
            starts.clear()
            starts.putAll(device.unpair?.started.orEmpty())

            try {
                // The vault's own group comes first; without it nothing else proceeds.
                if ("vault" !in done) {
                    // The vault group runs with no target and epoch 1. If it does not finish, the
                    // device ends this pass with no outcome recorded.
                    if (!group(device, "vault", vault as UnpairPort, vault as SyncPort, vaultDeviceId, null, 1UL)) return
                    done += "vault"
                }
                val recorded = step("lists") { vault.getVaultLists() }
                // Newest epoch per list, 1 when none is recorded.
                val epochs = recorded.associate { it.listId to (it.epochs.keys.maxOrNull() ?: 1UL) }
                // Lists recorded in the vault and lists the device holds, in sorted id order. A
                // list in both appears once.
                val listIds = (epochs.keys + device.lists.keys).toSortedSet()
                val vaults = lists().associateBy { it.id }
                val everyone = step("devices") { vault.getVaultDevices() }
                for (listId in listIds) {
                    if (listId in done) continue
                    // A list the recovery has cut off is no longer handled as open.
                    val list = vaults[listId]?.takeUnless { recovering() && cutOff(it, everyone) }
                    val port = list?.sync as? UnpairPort
                    if (list != null && port != null) {
                        // A paused list, or one whose group does not finish, stays out of done, so
                        // the device is not unpaired this pass.
                        if (step("paused:$listId") { list.paused() }) {
                            left += "$vaultDeviceId/$listId"
                        } else {
                            val target = device.lists[listId]
                            if (group(device, listId, port, list.sync, target, list, epochs[listId] ?: 1UL, everyone)) {
                                done += listId
                            }
                        }
                        continue
                    }
                    // Without a port: a list no device holds waits for a pending recovery,
                    // otherwise it is marked unreachable.
                    when {
                        holdersOf(listId, everyone).isEmpty() && pendingRecovery(listId) ->
                            left += "$vaultDeviceId/$listId"
                        holdersOf(listId, everyone).isEmpty() -> {
                            step("unreachable:$listId") { vault.markUnreachable(vaultDeviceId, listId) }
                            unreachable += "$vaultDeviceId/$listId"
                            done += listId
                            flushed("mark-flush:$listId", null)
                        }
                        else -> left += "$vaultDeviceId/$listId"
                    }
                }

                // The device is unpaired only once the vault and every list are done.
                if ("vault" in done && listIds.all { it in done }) {
                    unpaired += vaultDeviceId
                }
            } catch (stalled: StepFailed) {
                failures += UnpairFailure(
                    vaultDeviceId = vaultDeviceId,
                    step = stalled.step,
                    error = stalled.error,
                )
                LOG.log(Level.INFO, "unpair stopped at ${stalled.step}: ${stalled.error}")
            } catch (blockedRemoval: CoreException.DevicesNotReady) {
                // Recorded as blocked with the device ids the error carries, not as a failure.
                blocked += UnpairBlocked(vaultDeviceId, blockedRemoval.deviceIds)
            }
        }
    }

    companion object {
        private val LOG: Logger = Logger.getLogger(Unpairer::class.java.name)
    }
}
