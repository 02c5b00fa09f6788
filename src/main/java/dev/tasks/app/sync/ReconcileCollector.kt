/*
 * Passes every emitted snapshot of open lists straight to the hub's reconcile step, serving as a
 * flow collector.
 */
package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import kotlinx.coroutines.flow.FlowCollector

internal class ReconcileCollector(private val hub: SyncHub) : FlowCollector<List<OpenList>> {
    override suspend fun emit(value: List<OpenList>) {
        hub.reconcile(value)
    }
}
