/*
 * Lists the vault calls the account deletion needs: device lists, the deleting and deleted posts
 * and their acks, the stored deletion record, the final log and tombstone verification. Every call
 * suspends, so callers must run inside a coroutine.
 */
package dev.tasks.app.sync

import uniffi.tasks_core.Deletion
import uniffi.tasks_core.SyncInfo
import uniffi.tasks_core.VaultDevice

/**
 * The vault's half of the account deletion, again only the methods it uses.
 */
interface DeletionVault {
    suspend fun devices(): List<VaultDevice>
    suspend fun activeDeviceIds(): List<String>
    suspend fun clearPasses()
    suspend fun postDeleting(): ByteArray?
    suspend fun syncInfo(): SyncInfo
    suspend fun deletingAcks(): List<String>
    suspend fun postDeleted()
    suspend fun deletion(): Deletion?
    suspend fun setDeletion(deletion: Deletion)
    suspend fun finalLog(): ByteArray?
    suspend fun logUnechoed(): Boolean
    suspend fun accountDeleted(): Boolean
    suspend fun verifyTombstone(log: ByteArray): Boolean
}
