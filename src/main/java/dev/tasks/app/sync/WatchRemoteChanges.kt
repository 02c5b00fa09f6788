package dev.tasks.app.sync

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pulls the open list in the background and, whenever the client's remote
 * change version moves past the last one seen, refreshes the list and runs
 * the invite, authority and removal passes for it.
 */
private suspend fun CoroutineScope.watchRemoteChanges(
    client: SyncClient,
    hub: SyncHub,
    listId: String,
) {
    launch { client.start() }
    val seen = Ref.LongRef()
    // Seeded with the current version, so an emission equal to it is skipped and only later
    // changes trigger passes.
    seen.element = client.remoteChanges.value
    client.remoteChanges.collect(WatchRemoteCollector(seen, hub, listId))
}
