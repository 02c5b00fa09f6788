/*
 * Forwards each status the client emits into the hub's vault status.
 */
package dev.tasks.app.sync

private suspend fun watchVaultStatus(
    client: SyncClient,
    hub: SyncHub,
) {
    client.status.collect(VaultStatusCollector(hub))
}
