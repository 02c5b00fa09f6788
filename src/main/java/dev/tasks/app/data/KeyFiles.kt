package dev.tasks.app.data

import uniffi.tasks_core.CoreException

/** The crate's key-file primitives, as a seam. */
interface KeyFiles {
    /**
     * Java callers see the CoreException that the crate can raise.
     */
    @Throws(CoreException::class)
    fun read(): ByteArray?

    @Throws(CoreException::class)
    fun write(bytes: ByteArray)
}
