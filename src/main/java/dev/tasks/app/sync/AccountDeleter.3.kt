package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.Deletion

class AccountDeleter(
    private val vault: DeletionVault,
    /** Held across each read of the pending deletion and the step that acts
     *  on it, so nothing changes the record in between. */
    private val lock: Mutex,
) {
    suspend fun startedElsewhere(): String? = lock.withLock {
        val record = try {
            vault.deletion()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed read is logged and treated as no pending deletion, so the caller sees null.
            log("record", e)
            null
        }
        if (record == null || mine(record)) return null
        // Only a takeover that asks for the password names the other device.
        val takeover = takeover(record)
        return if (takeover is Takeover.Asks) takeover.device else null
    }

    suspend fun takeOver(password: String): TakeOverResult = lock.withLock {
        // The password is checked before the pending deletion is read.
        if (!checked(password)) return TakeOverResult.WrongPassword
        val record = vault.deletion() ?: return TakeOverResult.Gone
        // A deletion this device already owns needs no claim.
        if (mine(record)) return TakeOverResult.Done
        // A deletion that can no longer be taken over counts as gone.
        if (takeover(record) == Takeover.No) return TakeOverResult.Gone
        // A failed claim is also reported as Gone.
        return if (claim(record)) TakeOverResult.Done else TakeOverResult.Gone
    }

}
