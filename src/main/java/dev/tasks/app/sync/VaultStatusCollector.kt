/*
 * Copies each status the collector receives into the hub's vault status state.
 */
package dev.tasks.app.sync

import kotlinx.coroutines.flow.FlowCollector

internal class VaultStatusCollector(
    private val hub: SyncHub,
) : FlowCollector<SyncStatus> {
    override suspend fun emit(value: SyncStatus) {
        hub._vaultStatus.value = value
    }
}
