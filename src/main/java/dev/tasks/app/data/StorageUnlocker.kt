package dev.tasks.app.data

import uniffi.tasks_core.CoreException

/**
 * Opens the core data with the key unwrapped from the key file.
 */
interface StorageUnlocker {
    /** @throws CoreException if the key cannot open the stores. */
    @Throws(CoreException::class)
    fun unlock(key: ByteArray)
}
