package dev.tasks.app.sync

/**
 * Sync operations used while recovering a vault.
 */
interface VaultRecovering : VaultReplacing {

    /**
     * These two operations extend the ones inherited from VaultReplacing.
     */
    suspend fun syncVaultNow(): Boolean

    suspend fun pullVault(): Boolean
}
