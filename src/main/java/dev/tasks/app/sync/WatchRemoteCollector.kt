/*
 * For each new remote change version, refreshes one list, then runs the invite, authority and
 * removal passes for that list only.
 */
package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

@Suppress("TooGenericExceptionCaught")
internal class WatchRemoteCollector(
    private val seen: Ref.LongRef,
    private val hub: SyncHub,
    private val listId: String,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value == seen.element) return
        seen.element = value
        try {
            hub.onApplied(listId)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine can stop; any other refresh failure is
            // only logged, so the passes still run.
            throw e
        } catch (e: Exception) {
            SyncHub.LOG.warning("refresh after a pull failed: ${e::class.java.simpleName}")
        }
        hub.guarded("invite pass") { WatchInvitesPass(hub, listId).run() }
        // Filtering by id limits the pass to this list; the filter yields an empty list if it is
        // not loaded.
        hub.guarded("authority pass") { hub.authority(hub.lists.value.filter { it.id == listId }) }
        hub.guarded("removal pass") { hub.removals(hub.lists.value.filter { it.id == listId }) }
    }
}
