package dev.tasks.app.sync

import uniffi.tasks_core.Deletion
import uniffi.tasks_core.SyncInfo

/**
 * The slice of the vault a deletion notice needs: the local check and
 * the receipts that silence it.
 */
interface NoticeVault {
    /**
     * Nullable: the notice must cope with a vault that returns no deletion at all.
     */
    suspend fun deletion(): Deletion?
    suspend fun clearPasses()
    suspend fun deletingSeen(): Boolean
    suspend fun postDeletingAck()
    suspend fun deletingAcks(): List<String>
    suspend fun verifyTombstone(log: ByteArray): Boolean
    suspend fun accountDeleted(): Boolean
    suspend fun syncInfo(): SyncInfo
}
