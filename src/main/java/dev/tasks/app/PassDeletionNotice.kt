package dev.tasks.app

import dev.tasks.app.sync.DeletionNotice

/** Passes the deletion barrier when a notice is present. */
suspend fun passDeletionNotice(notice: DeletionNotice?) {
    // A null notice skips the barrier call and returns at once.
    notice?.barrierPass()
}
