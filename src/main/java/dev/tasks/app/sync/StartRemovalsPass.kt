package dev.tasks.app.sync

/** Runs the removal pass over all current lists. */
internal class StartRemovalsPass(private val hub: SyncHub) {
    suspend fun run() {
        // Passes the current lists snapshot; lists added afterwards wait for another pass.
        hub.removals(hub.lists.value)
    }
}
