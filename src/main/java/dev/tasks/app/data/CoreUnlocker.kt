package dev.tasks.app.data

import uniffi.tasks_core.unlockStorage

/** [StorageUnlocker] over the core's unlock_storage. */
object CoreUnlocker : StorageUnlocker {
    override fun unlock(key: ByteArray) = unlockStorage(key)
}
