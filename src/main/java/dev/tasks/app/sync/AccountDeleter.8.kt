package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.Deletion
import uniffi.tasks_core.DeletionPick

/**
 * Drives the account deletion recorded in the [DeletionVault], one pass at a
 * time, with every change to the record made under a single lock.
 */
class AccountDeleter(
    /** The deletion record. */
    private val vault: DeletionVault,
    /** Waits the given number of milliseconds between passes. */
    private val pause: suspend (Long) -> Unit,
    /** The settled question per account, or null while it is still asking. */
    private val acknowledgement: (SyncAccount) -> ConnectionState?,
    /** Is this account on this account list? DataStore's, not memory. */
    private val enrolled: suspend (String) -> Boolean,
    /** Empty this device. Also empties the account list and forgets the policies. */
    private val deleteAll: DeleteAll,
    /** The account to remove; null once there is none left. */
    private val nextAccount: () -> SyncAccount?,
    /** Remove one, and let the runner finalize that account. */
    private val forgetAccount: suspend (SyncAccount) -> Unit,
    /** WorkManager observing the finalize, or null where there is none. */
    private val lastFinalize: (() -> State?)? = null,
    /** The whole-file truth. Null on the old format: nothing proves it is gone. */
    private val purge: Purge? = null,
) {
    /** What deleting one server's data came down to. */
    sealed interface Finish {
        /** It is gone. */
        data object Removed : Finish

        /** It changed underneath the record. Stop and ask again — never delete
         *  what is no longer there. */
        data object Changed : Finish

        /** The server said no, the database would not open, or the worker died.
         *  Nothing was removed. Ask again rather than continue. */
        data class Fialed(val why: String?) : Finish
    }

    /** Whether a failed pass is final ([DeletionState.Stuck]) rather than retried. */
    private var permanent = false
    /**
     * Every read-modify-write of the record holds this, so concurrent pick, deleteAnyway and run
     * calls never lose each other's update.
     */
    private val lock = Mutex()
    private val _state = MutableStateFlow<DeletionState>(DeletionState.Idle)
    val state: StateFlow<DeletionState> = _state

    /** Has the user shown they own this account? */
    suspend fun passwordIsRight(password: String): Boolean = checked(password)

    /** Record what the user chose, merged into the picks already on the record. */
    suspend fun pick(picks: List<DeletionPick>) {
        lock.withLock {
            // With no record on the vault the picks are dropped; nothing is created here.
            vault.deletion()?.let {
                vault.setDeletion(Deletion(merged(it.picks, picks), it.done))
            }
        }
    }

    /** The user read what is behind each choice and took it anyway. Recorded
     *  on the vault's `done` set, once. */
    suspend fun deleteAnyway() {
        lock.withLock {
            vault.deletion()?.let {
                // The check keeps a repeated call from rewriting the record.
                if ("acks" !in it.done) {
                    vault.setDeletion(Deletion(it.picks, it.done + "acks"))
                }
            }
        }
    }

    /** Pass after pass until the question is answered, every server has been
     *  emptied or there is nothing to delete, pausing between passes. */
    suspend fun drive(): DeletionState {
        while (true) {
            // run() releases the lock before the pause, so pick() and deleteAnyway() can update
            // the record between passes.
            val result = run()
            // NeedsPicks, Done and Idle end the loop; Waiting polls again after 3 seconds, every
            // other outcome after 5.
            when (result) {
                is DeletionState.NeedsPicks, DeletionState.Done, DeletionState.Idle -> return result
                is DeletionState.Waiting -> pause(3.seconds.inWholeMilliseconds)
                else -> pause(5.seconds.inWholeMilliseconds)
            }
        }
    }

    /** One pass over the recorded deletion; its outcome is published as the state. */
    suspend fun run(): DeletionState = lock.withLock {
        val record = try {
            vault.deletion()
        } catch (e: CancellationException) {
            // Rethrown before the general catch so cancelling the coroutine ends the pass instead
            // of being logged and published as Retrying.
            throw e
        } catch (e: Exception) {
            log("record", e)
            // A record that cannot be read is retried rather than treated as no deletion, which
            // would publish Idle and end drive().
            return publish(DeletionState.Retrying)
        } ?: return publish(DeletionState.Idle)

        // A record that fails mine() is left untouched.
        if (!mine(record)) return publish(DeletionState.Idle)
        // A Waiting state is kept rather than reset to Working.
        if (_state.value !is DeletionState.Waiting) _state.value = DeletionState.Working
        return publish(pass(Progress(record)))
    }

    private fun failed(): DeletionState =
        if (permanent) DeletionState.Stuck else DeletionState.Retrying
}
