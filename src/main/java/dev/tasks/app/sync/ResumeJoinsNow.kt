package dev.tasks.app.sync

/** Resumes the joins now. */
suspend fun SyncHub.resumeJoinsNow() {
    // Runs in the caller's coroutine and returns only after resumeJoins returns.
    resumeJoins()
}
