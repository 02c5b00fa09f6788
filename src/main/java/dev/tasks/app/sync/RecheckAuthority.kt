package dev.tasks.app.sync

/** Re-examines admin authority against the current open-list set. */
suspend fun SyncHub.recheckAuthority() {
    // Reads lists.value once at the call, so authority sees that single state.
    authority(lists.value)
}
