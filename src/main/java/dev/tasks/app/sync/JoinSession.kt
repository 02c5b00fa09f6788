package dev.tasks.app.sync

import uniffi.tasks_core.CoreException

/**
 * Either call may throw CoreException, so callers must handle both failing.
 */
interface JoinSession {
    /** The handle of a join already started, if there is one. */
    @Throws(CoreException::class)
    suspend fun current(): JoinHandle?

    /** Begin a join. */
    @Throws(CoreException::class)
    suspend fun start(): JoinHandle
}
