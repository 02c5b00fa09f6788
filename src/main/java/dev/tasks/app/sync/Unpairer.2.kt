package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultPort
import java.util.concurrent.CancellationException
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Unpairer(
    internal val vault: VaultPort,
    private val lists: () -> List<OpenList>,
    internal val relay: RevokePort,
    private val recoveryPass: suspend () -> Unit = {},
    private val account: UnpairAccount? = null,
    private val flush: suspend (listId: String) -> Boolean,
) {
    // Serializes start and continueAll so that unpair runs never overlap.
    private val lock = Mutex()
    private val _report = MutableStateFlow(UnpairReport())
    val report: StateFlow<UnpairReport> = _report.asStateFlow()

    suspend fun start(vaultDeviceId: String): Boolean = lock.withLock {
        val me =
            try {
                vault.syncInfo().deviceId
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Replaces the whole previous report, because nothing was started for this call.
                _report.value = UnpairReport(failed = listOf(UnpairFailure(vaultDeviceId, "start", e.javaClass.simpleName)))
                return@withLock false
            }
        // This device itself is never unpaired through this path.
        if (vaultDeviceId == me) return@withLock false
        try {
            vault.startUnpair(vaultDeviceId)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being recorded as a
            // failed "start" step.
            throw e
        } catch (e: Exception) {
            _report.value = UnpairReport(failed = listOf(UnpairFailure(vaultDeviceId, "start", e.javaClass.simpleName)))
            return@withLock false
        }
        // True only when the run right after starting reports this device as unpaired, even though
        // startUnpair already succeeded.
        run().unpaired.contains(vaultDeviceId)
    }

    /**
     * Runs the pending unpair steps while holding the lock, so it cannot run concurrently with
     * another operation, and returns the resulting report.
     */
    suspend fun continueAll(): UnpairReport = lock.withLock { run() }

    companion object {
        const val ACCOUNT_STEP = "account"
        const val ECHO_TRIES = 4
        const val RECOVERY_STEP = "recovery"
        internal val NO_DEVICE = "0".repeat(32)
        private val LOG = Logger.getLogger("Unpairer")
    }
}
