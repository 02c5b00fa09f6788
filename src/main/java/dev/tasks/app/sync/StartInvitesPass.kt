package dev.tasks.app.sync

/** Runs the invite pass over all current lists. */
internal class StartInvitesPass(private val hub: SyncHub) {
    suspend fun run() {
        // Reads the lists snapshot once, so lists added during the pass are left out.
        hub.invites(hub.lists.value)
    }
}
