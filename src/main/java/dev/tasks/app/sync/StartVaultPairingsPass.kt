package dev.tasks.app.sync

/** Runs the vault pairing pass. */
internal class StartVaultPairingsPass(private val hub: SyncHub) {
    suspend fun run() {
        // Unlike the other start passes, this one is given no lists.
        hub.vaultPairings()
    }
}
