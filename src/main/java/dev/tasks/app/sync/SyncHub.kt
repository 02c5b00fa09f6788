package dev.tasks.app.sync

import javax.inject.Inject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Retry delays for setup stay between 1 s and 60 s.
 */
const val SETUP_FIRST_RETRY_MS = 1_000L
const val SETUP_MAX_RETRY_MS = 60_000L
const val FOLLOW_UP_PASS_MS = 3_000L

/**
 * Pairing-watcher cadence: poll every [PAIRING_WATCH_FAST_MS] for the first
 * [PAIRING_WATCH_FAST_FOR_MS], then every [PAIRING_WATCH_SLOW_MS].
 */
const val PAIRING_WATCH_FAST_MS = 3_000L
const val PAIRING_WATCH_SLOW_MS = 60_000L
/**
 * With these values the fast phase lasts 10 minutes, i.e. 600_000 / 3_000 = 200 polls before
 * dropping to one per minute.
 */
const val PAIRING_WATCH_FAST_FOR_MS = 600_000L

/**
 * Side-effect hub for the transport layer.
 */
open class SyncHub @Inject constructor(val localEvents: SyncEvents) {

    /**
     * Bridges local vault events and remote applies to the hub. Runs until
     * cancelled: local [SyncEvent.Local] events are handed to the hub, and
     * every change of [SyncClient.remoteChanges] is turned into a tick on
     * [localEvents] so observers refresh.
     */
    suspend fun watchVault(client: SyncClient): Unit = coroutineScope {
        // Runs alongside the remote collector below; both stop only when the enclosing scope is
        // cancelled.
        launch {
            localEvents.events.collect { e ->
                if (e is SyncEvent.Local) {
                    onLocalChanges(client)
                    // Runs after onLocalChanges, and the next event is not collected until both
                    // calls return.
                    playOutbox()
                }
            }
        }
        // Seeding with the current value keeps the first collected value from producing a tick;
        // only real changes refresh observers.
        var lastRemoteChanges = client.remoteChanges.value
        client.remoteChanges.collect {
            if (it != lastRemoteChanges) {
                lastRemoteChanges = it
                localEvents.tick()
            }
        }
    }
}
