/*
 * A sealed set of sync states in which only Online and Offline carry a last-sync Instant.
 */
package dev.tasks.app.sync

import java.time.Instant

sealed interface SyncStatus {
    data object Off: SyncStatus
    data object Connecting: SyncStatus
    data class Online(
        val lastSync: Instant,
    ): SyncStatus
    data object Paused : SyncStatus
    data object Removed : SyncStatus
    /**
     * Unlike Online, lastSync here may be null.
     */
    data class Offline(
        val lastSync: Instant?,
        val problem: String? = null,
    ) : SyncStatus
}
