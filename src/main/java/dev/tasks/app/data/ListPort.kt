package dev.tasks.app.data

import uniffi.tasks_core.ListInfo

/** A list's info, and the verbs that rename, delete or restore it. */
interface ListPort {
    /**
     * All four calls suspend. info returns the crate's ListInfo as it is.
     */
    suspend fun info(): ListInfo

    suspend fun rename(name: String)

    suspend fun delete()

    suspend fun restore()
}
