package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.Deletion

class AccountDeleter(
    private val vault: DeletionVault,
    private val tombstoneMissingSince: suspend (String) -> Long?,
    private val clock: () -> Long,
    private val passwordMatches: suspend (String) -> Boolean,
    private val notMeStore: NotMeStore,
) {
    private val lock = Mutex()

    /** True when another device started a deletion that asks this one, and the user has not yet said "not me" to it. */
    suspend fun asksAboutElsewhere(): Boolean =
        lock.withLock {
            val record =
                try {
                    vault.deletion()
                } catch (e: CancellationException) {
                    // Rethrow cancellation so the catch-all below doesn't swallow it.
                    throw e
                } catch (e: Exception) {
                    log("record", e)
                    // An unreadable record is treated like no record, so nothing is asked.
                    null
                } ?: return@withLock false
            if (mine(record)) return@withLock false
            if (takeover(record) !is Takeover.Asks) return@withLock false
            try {
                notMeStore.get() != fingerprint(record)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("not me", e)
                // If the stored answer can't be read, ask again rather than hide the prompt.
                true
            }
        }

    /** Remembers the pending deletion's fingerprint so it is not asked about again. */
    suspend fun notMe() {
        // Shares the lock with asksAboutElsewhere, so a check and a "not me" answer never
        // interleave.
        lock.withLock {
            val record = vault.deletion()
            if (record != null) {
                notMeStore.set(fingerprint(record))
            }
        }
    }

    private suspend fun checked(password: String): Boolean =
        try {
            // An empty password is refused without calling passwordMatches; a failing check counts
            // as a mismatch.
            password.isNotEmpty() && passwordMatches(password)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("password", e)
            false
        }

    /** True when the account is deleted but its tombstone has been missing for at least ten minutes. */
    private suspend fun noticeStalled(): Boolean {
        if (!vault.accountDeleted()) return false
        val groupId = vault.syncInfo().groupId ?: return false
        val missingSince = tombstoneMissingSince(groupId) ?: return false
        // With clock in milliseconds, 600_000 is ten minutes; exactly ten minutes already counts
        // as stalled.
        return clock() - missingSince >= 600_000L
    }
}
