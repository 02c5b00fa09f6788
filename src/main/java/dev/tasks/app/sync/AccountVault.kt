package dev.tasks.app.sync

import uniffi.tasks_core.AccountRecord
import uniffi.tasks_core.RecoveryUploads
import uniffi.tasks_core.RecoveryView
import uniffi.tasks_core.SyncInfo
import uniffi.tasks_core.Upload

/**
 * The slice of the vault the account feature needs.
 */
interface AccountVault : SetupPort {
    suspend fun recordUploaded(upload: Upload)

    /** This device's account record. */
    suspend fun account(): AccountRecord?

    suspend fun setAccount(record: AccountRecord)

    /** The token used to authenticate with the relay. */
    suspend fun relayToken(): String

    /**
     * Returns an Upload, the same type recordUploaded accepts.
     */
    suspend fun setPassword(password: String): Upload

    /**
     * Nullable, so callers must handle a call that yields no pass.
     */
    suspend fun takePass(): String?

    suspend fun addPasses(passes: List<String>)

    suspend fun passCount(): Int

    suspend fun deletingSeen(): Boolean

    suspend fun cutOff(): Boolean

    suspend fun accountPublicKey(): ByteArray

    /** The recovery data, or null when there is none. */
    suspend fun recovery(): RecoveryView?

    suspend fun createRecovery(): RecoveryUploads

    suspend fun recoveryUploads(): RecoveryUploads

    /**
     * generation is unsigned, so negative values cannot be passed.
     */
    suspend fun confirmRecovery(generation: UInt, vaultId: String)

    suspend fun recoveryUploaded(): Boolean

    suspend fun syncInfo(): SyncInfo?
}
