package dev.tasks.app.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Collects one list's status, relaying it and starting the list's authority and removal passes once online. */
internal class WatchLoop(
    private val client: SyncClient,
    private val hub: SyncHub,
    private val listId: String,
) {
    suspend fun run(scope: CoroutineScope) {
        // Local to this run, so a new run call starts the passes again.
        var authorityDone = false
        client.status.collect { st ->
            hub._statuses.update { it + (listId to st) }
            // The passes run only on the first transition to online.
            if (st is SyncStatus.Online && !authorityDone) {
                authorityDone = true
                // Launched apart so the status collection keeps relaying while the passes run.
                scope.launch {
                    hub.guarded("authority pass") {
                        hub.authority(hub.lists.value.filter { it.id == listId })
                    }
                    // Starts only after the authority pass has returned.
                    hub.guarded("removal pass") {
                        hub.removals(hub.lists.value.filter { it.id == listId })
                    }
                }
            }
        }
    }
}
