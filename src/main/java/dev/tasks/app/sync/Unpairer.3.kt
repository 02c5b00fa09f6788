package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultPort
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Unpairer(
    private val vault: VaultPort,
) {
    private val lock = Mutex()
    private val _report = MutableStateFlow(UnpairReport())
    val report: StateFlow<UnpairReport> = _report

    private class StepFailed(
        val step: String,
        val error: String,
    ) : Exception(step)

    /** Unpair one list's device row through `Pass.fence`. */
    suspend fun unpairListDevice(
        list: OpenList,
        listDeviceId: String,
    ): Boolean {
        // Held for the whole call so it does not interleave with other unpair passes.
        val runLock = lock
        runLock.withLock {
            val pass = Pass()
            try {
                // Resolve the row's vault device id by its list device id, then fence it.
                val subject =
                    vault
                        .devices()
                        .firstOrNull { d -> d.unpair != null && d.lists[list.id] == listDeviceId }
                        ?.vaultDeviceId
                // The subject is null when no unpairing row maps this list device id, and it is
                // still passed to fence.
                return pass.fence(list, listDeviceId, subject)
            } catch (c: CancellationException) {
                // Cancellation is rethrown before the catch-all below so the coroutine still
                // cancels instead of reporting false.
                throw c
            } catch (e: StepFailed) {
                LOG.log(Level.INFO, "list device unpair stopped at ${e.step}: ${e.error}")
                return false
            } catch (e: Exception) {
                // Log the class name only.
                LOG.log(Level.INFO, "list device unpair failed: ${e.javaClass.simpleName}")
                return false
            }
        }
    }

    private suspend fun run(): UnpairReport {
        val pass = Pass()
        val pending =
            vault.devices().filter { it.unpair != null && !it.thisDevice && !isUnpaired(it) }
        // With nothing pending, no flush is attempted.
        if (pending.isNotEmpty()) {
            // If the flush cannot complete, fence nothing and record the failure per device.
            if (!safeFlush(null)) {
                pending.forEach {
                    pass.failures.add(
                        UnpairFailure(it.vaultDeviceId, "flush:vault", "FlushFailed"),
                    )
                }
            } else {
                for (device in pending) pass.device(device)
                // Re-derive the blocked rows against a freshly read vault; if that read fails,
                // retry them from the pending snapshot.
                val blockedIds = pass.blocked.map { it.vaultDeviceId }.toSet()
                // Only a partial block is retried: with 3 pending and 1 blocked that row runs
                // again, but if all 3 are blocked none are retried.
                if (blockedIds.isNotEmpty() && blockedIds.size < pending.size) {
                    // Drops the earlier blocked entries for these ids before they go through
                    // pass.device again.
                    pass.blocked.removeAll { it.vaultDeviceId in blockedIds }
                    val fresh =
                        try {
                            vault.devices().filter {
                                it.vaultDeviceId in blockedIds && !isUnpaired(it)
                            }
                        } catch (err: CancellationException) {
                            throw err
                        } catch (err: Exception) {
                            pending.filter { it.vaultDeviceId in blockedIds }
                        }
                    for (device in fresh) pass.device(device)
                }
            }
        }
        // Revocation re-admission, after the flush/fence block.
        try {
            pass.readmitted()
        } catch (e: CancellationException) {
            // Cancellation escapes here too, so a cancelled run never publishes a report.
            throw e
        } catch (e: Exception) {
            pass.failures.add(
                UnpairFailure("", "readmitted", e.javaClass.simpleName),
            )
        }
        // Recovery runs on every path, including a failed flush.
        pass.recovery()
        val next = pass.report()
        _report.value = next
        return next
    }

    companion object {
        private val LOG = Logger.getLogger("tasks.sync")
    }
}
