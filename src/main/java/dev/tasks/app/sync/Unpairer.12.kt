package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultPort
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger

internal class Unpairer(
    private val vault: VaultPort,
    /** the open lists, matched to the vault devices' lists by id */
    private val lists: () -> List<OpenList>,
) {
    inner class Pass {
        private val failures = mutableListOf<UnpairFailure>()

        /**
         * Re-checks every list whose unpair is done and fences the removed
         * device's key again wherever it may have been readmitted.
         * Problems are collected in [failures].
         */
        suspend fun readmitted() {
            val devices = try {
                vault.devices()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // If the vault cannot be read, one failure with an empty device id is recorded and
                // no list is checked.
                failures += UnpairFailure("", "readmitted", e.javaClass.simpleName)
                return
            }
            val openLists = lists().associateBy { it.id }
            devices.forEach { device ->
                if (device.thisDevice) return@forEach
                val unpair = device.unpair ?: return@forEach
                // Sorting by list id gives the same re-check order on every pass.
                device.lists.toSortedMap().forEach { (listId, keyId) ->
                    if (listId !in unpair.done) return@forEach
                    // Lists that are not open here, or whose sync has no unpair support, are
                    // skipped without a failure.
                    val list = openLists[listId] ?: return@forEach
                    val port = list.sync as? UnpairPort ?: return@forEach
                    try {
                        val st = port.unpairStatus(keyId!!)
                        if (st.neverAdded) return@forEach  // the key was never added
                        val alreadyRevoked = keyId in (unpair.revoked[listId] ?: emptyList())
                        // Rotation is left only when the relay has not rotated and this device
                        // holds an admin role.
                        val nothingToRotate = st.rotatedOnRelay || !isAdminRole(port.myRole())
                        // already revoked and unpaired, and no rotation this device could still do
                        if (alreadyRevoked && st.unpairedOnRelay && nothingToRotate) {
                            return@forEach
                        }
                        // A false result is recorded, and the remaining lists are still checked.
                        if (!fence(list, keyId, device.vaultDeviceId)) {
                            failures += UnpairFailure(
                                device.vaultDeviceId, "readmitted:$listId", "Unfinished")
                        }
                    } catch (e: StepFailed) {
                        failures += UnpairFailure(
                            device.vaultDeviceId, "readmitted:${e.step}", e.error)
                        LOG.log(Level.INFO, "re-check stopped at ${e.step}: ${e.error}")
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        failures += UnpairFailure(
                            device.vaultDeviceId, "readmitted:$listId", e.javaClass.simpleName)
                    }
                }
            }
        }
    }

    private class StepFailed(val step: String, val error: String) : Exception(step)

    companion object {
        private val LOG: Logger = Logger.getLogger(Unpairer::class.java.name)
    }
}
