package dev.tasks.app.sync

/**
 * Process-wide handle to the active [SyncHub].
 */
object SyncRegistry {
    /**
     * Volatile, so a hub assigned on one thread is visible to readers on others.
     */
    @Volatile
    var hub: SyncHub? = null
}
