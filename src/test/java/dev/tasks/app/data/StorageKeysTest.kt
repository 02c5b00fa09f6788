package dev.tasks.app.data

import dev.tasks.stubs.AndroidKeyStoreProvider
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.tasks_core.TasksCore

@RunWith(RobolectricTestRunner::class)
class StorageKeysTest {
    private fun unlock(dir: File) = StorageKeys.unlock(AndroidKeyVault, CoreKeyFiles(dir), CoreUnlocker, DiskSealedStores(dir)) {
        ByteArray(32).also { SecureRandom().nextBytes(it) }
    }

    /**
     * A fresh install mints a key that opens its stores again later; a key file gone or swapped over existing
     * stores is Locked, never replaced.
     */
    @Test
    fun freshInstallMintsAndExistingDataStaysLocked() {
        AndroidKeyStoreProvider.install()
        val phone = Files.createTempDirectory("keys").toFile()
        val other = Files.createTempDirectory("keys").toFile()
        try {
            assertEquals(UnlockResult.Ready, unlock(phone))
            TasksCore.openVault(phone.path).destroy()
            assertEquals(UnlockResult.Ready, unlock(phone))
            val key = File(phone, "storage.key")
            val kept = key.readBytes()
            key.delete()
            assertEquals(UnlockResult.Locked, unlock(phone))
            assertEquals(UnlockResult.Ready, unlock(other))
            File(other, "storage.key").copyTo(key)
            assertEquals(UnlockResult.Locked, unlock(phone))
            key.writeBytes(kept)
            assertEquals(UnlockResult.Ready, unlock(phone))
        } finally {
            // Temporary installs; the other tests make their own.
            phone.deleteRecursively()
            other.deleteRecursively()
        }
    }
}
