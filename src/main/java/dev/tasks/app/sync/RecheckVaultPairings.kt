package dev.tasks.app.sync

/** Re-examines the vault pairings. */
suspend fun SyncHub.recheckVaultPairings() {
    // Unlike the other rechecks, this passes no open-list state at all.
    vaultPairings()
}
