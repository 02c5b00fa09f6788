package dev.tasks.app.sync

/** Re-examines member removals against the current open-list set. */
suspend fun SyncHub.recheckRemovals() {
    // Reads lists.value once at the call, so removals sees that single state.
    removals(lists.value)
}
