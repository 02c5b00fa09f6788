package dev.tasks.app.sync

/** Vault replacement: runs [join] as the step that replaces the vault and returns its result. */
interface VaultReplacing {
    /**
     * Generic, so whatever join returns, including Unit, comes back to the caller.
     */
    suspend fun <T> replacingVault(join: suspend () -> T): T
}
