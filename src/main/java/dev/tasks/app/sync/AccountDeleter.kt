package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.Deletion

/**
 * Deletes the account -- every shared list this device holds and the account itself.
 *
 * Driven by state recorded in the [DeletionVault]. [keepGoing] drives the deletion in
 * the background, one run at a time.
 */
class AccountDeleter(
    private val vault: DeletionVault,
    private val lists: suspend () -> List<DeletionList>,
    private val relay: AccountRelay,
    /** Resolved on demand. */
    private val auth: suspend () -> AccountAuth,
    private val steps: DeletionSteps,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    /** The relay a list is erased through; the account relay unless given. */
    private val eraseRelay: suspend (DeletionList) -> AccountRelay? = { relay },
    /** Lists on disk this device has never opened. */
    private val unopenedLists: suspend () -> List<String> = { emptyList() },
    /** Since when [list]'s tombstone has been missing, or null if it is there. */
    private val tombstoneMissingSince: suspend (String) -> Long? = { null },
    /** The wall clock. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Whether the remembered password still unlocks the stored key. */
    private val passwordMatches: suspend (String) -> Boolean = { false },
    private val notMeStore: NotMeStore = NotMeStore.Memory(),
) {
    companion object {
        const val ACKS = "acks"
        const val BARRIER = "barrier"
        private const val BY = "by:"
        const val OTHER_PHONE = "Another phone"
        const val RETRY_MS = 5000L
        /**
         * 600000 ms is 10 minutes. All durations here are in milliseconds.
         */
        const val STALL_MS = 600000L
        /**
         * 15000 ms is 15 seconds.
         */
        const val TOMBSTONE_EVERY_MS = 15000L
        const val WAIT_MS = 3000L

        private val LOG = Logger.getLogger("AccountDeleter")
    }

    // Serializes inProgress, so two callers cannot both claim the same record.
    private val lock = Mutex()

    private val _state = MutableStateFlow<DeletionState>(DeletionState.Idle)
    val state: StateFlow<DeletionState> = _state.asStateFlow()

    /** The job currently driving, so at most one runs at once. */
    @Volatile
    private var driving: Job? = null

    private var heldTicket: Pair<Pair<String, String>, String>? = null

    private var permanent: Boolean = false

    private var tombstoneReadAt: Long? = null

    /**
     * Drives the deletion in [scope]. A no-op while a previous drive is still active,
     * so this is safe to call repeatedly.
     */
    @Synchronized
    fun keepGoing(scope: CoroutineScope) {
        // Checked and launched under @Synchronized, so two concurrent callers cannot both start a
        // drive. A finished or cancelled job no longer blocks a new one.
        if (driving?.isActive == true) return
        driving = scope.launch {
            try {
                drive()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job stops it as cancelled rather than being
                // logged as a drive failure by the catch below.
                throw e
            } catch (e: Exception) {
                // Logged, not rethrown out of [scope].
                log("drive", e)
            }
        }
    }

    /** Whether this device is carrying a deletion, claiming one it may take over automatically. */
    suspend fun inProgress(): Boolean = lock.withLock {
        // Returning from inside withLock still unlocks, because withLock releases in a finally
        // block.
        val record = vault.deletion() ?: return false
        if (mine(record)) return true
        // Not ours: it becomes ours only through an automatic takeover that claims it.
        when (takeover(record)) {
            is Takeover.Auto -> claim(record)
            else -> false
        }
    }

    // The device id is read from the vault on every call rather than cached.
    private suspend fun mine(record: Deletion): Boolean = record.done.contains(Companion.by(vault.syncInfo().deviceId))

}
