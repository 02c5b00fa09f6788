package dev.tasks.app.sync

/** Runs the invite pass for the single list with the given id. */
internal class WatchInvitesPass(
    private val hub: SyncHub,
    private val listId: String,
) {
    suspend fun run() {
        // An id matching no list gives invites an empty list.
        hub.invites(hub.lists.value.filter { it.id == listId })
    }
}
