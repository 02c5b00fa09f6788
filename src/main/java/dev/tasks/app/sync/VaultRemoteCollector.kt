/*
 * On each new version, runs a sync pass and then a guarded pairing pass.
 */
package dev.tasks.app.sync

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class VaultRemoteCollector(
    private val seen: Ref.LongRef,
    private val hub: SyncHub,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // The shared ref turns a repeated version into a no-op.
        if (value == seen.element) return
        seen.element = value
        hub.runPass()
        hub.guarded("pairing pass") { hub.vaultPairings() }
    }
}
