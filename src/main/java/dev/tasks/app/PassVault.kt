package dev.tasks.app

import dev.tasks.app.data.VaultPort
import dev.tasks.app.sync.Inviters
import dev.tasks.app.sync.SyncPort

/** Passes pending invites for the vault, if there is one. */
suspend fun passVault(vault: VaultPort?, inviters: Inviters) {
    if (vault == null) return
    // This cast throws ClassCastException if the vault is not also a SyncPort.
    inviters.passVault(vault as SyncPort)
}
