package dev.tasks.app.sync

/** Re-examines the pending invites against the current open-list set. */
suspend fun SyncHub.recheckInvites() {
    // Reads lists.value once at the call, so invites sees that single state.
    invites(lists.value)
}
