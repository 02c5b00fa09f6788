package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultPort
import dev.tasks.app.sync.RelayRevoker
import dev.tasks.app.sync.SyncPort

/**
 * Revokes through the relay, using the list's sync seat or, when there is no
 * list or the list has no seat, the vault's own `SyncPort`.
 */
suspend fun revokeRelay(
    revoker: RelayRevoker,
    list: OpenList?,
    port: VaultPort,
    pubkey: String,
) {
    // The cast runs only without a list seat; then a non-SyncPort vault throws ClassCastException.
    val sync = list?.sync ?: (port as SyncPort)
    revoker.revoke(sync, pubkey)
}
