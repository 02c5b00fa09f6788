package dev.tasks.app.sync

/** Runs the authority pass over all current lists. */
internal class StartAuthorityPass(private val hub: SyncHub) {
    suspend fun run() {
        // Uses the lists as they are at this call; later changes aren't seen.
        hub.authority(hub.lists.value)
    }
}
