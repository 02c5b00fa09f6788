package dev.tasks.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.security.SecureRandom

/**
 * Unlocks the storage stores.
 *
 * Fresh-install versus existing-install is determined by store emptiness, not by
 * key-file absence, so deleting the key file cannot cause a fresh key to be
 * minted over existing data. A missing or wrong key over existing data is locked
 * rather than silently replaced.
 */
object StorageKeys {
    private const val KEY_BYTES = 32

    /**
     * Serializes concurrent callers so two of them never mint and write a key at the same time.
     */
    private val lock = Mutex()
    /**
     * Set only under the lock and only after a Ready result, so a Locked start is retried on the
     * next call.
     */
    private var ready = false

    /** Unlock once per process; safe to call repeatedly. */
    suspend fun unlock(context: Context): UnlockResult = lock.withLock {
        if (ready) return@withLock UnlockResult.Ready
        val dir = context.applicationContext.filesDir
        // Key-file, vault and store access runs on the IO dispatcher, off the caller's thread.
        val result = withContext(Dispatchers.IO) {
            unlock(
                AndroidKeyVault,
                CoreKeyFiles(dir),
                CoreUnlocker,
                DiskSealedStores(dir),
            ) {
                // A new key is 32 bytes from SecureRandom.
                ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
            }
        }
        if (result == UnlockResult.Ready) ready = true
        result
    }

    /** Seam underneath [unlock] that takes the vault, key file, unlocker and stores as parameters. */
    internal fun unlock(
        vault: KeyVault,
        files: KeyFiles,
        unlocker: StorageUnlocker,
        stores: SealedStores,
        mint: () -> ByteArray,
    ): UnlockResult {
        val existing = try {
            files.read()
        } catch (e: Exception) {
            // An unreadable key file is treated as locked, not as absent, so a read error can
            // never lead to a new key over existing data.
            return UnlockResult.Locked
        }

        if (existing != null) {
            // Existing key file: it must unwrap and open the stores.
            val key = try {
                vault.unwrap(existing)
            } catch (e: Exception) {
                null
            } ?: return UnlockResult.Locked
            return opened(unlocker, key)
        }

        // No key file. Empty stores mean a genuinely fresh install: mint and store.
        // Any surviving store means the file was deleted over existing data: Locked.
        val hasData = try {
            stores.any()
        } catch (e: Exception) {
            // If emptiness cannot be checked, assume data exists so no key is minted.
            true
        }
        if (hasData) return UnlockResult.Locked

        return try {
            val mintedKey = mint()
            files.write(vault.wrap(mintedKey))
            // Verify the wrap round-trips before trusting it.
            val readBack = files.read() ?: return UnlockResult.Locked
            val unwrapped = vault.unwrap(readBack) ?: return UnlockResult.Locked
            // contentEquals compares bytes; == on arrays would compare identity and always fail
            // here.
            if (!unwrapped.contentEquals(mintedKey)) UnlockResult.Locked else opened(unlocker, mintedKey)
        } catch (e: Exception) {
            UnlockResult.Locked
        }
    }

    private fun opened(unlocker: StorageUnlocker, key: ByteArray): UnlockResult = try {
        unlocker.unlock(key)
        UnlockResult.Ready
    } catch (e: Exception) {
        // A key that cannot open the stores leaves them locked.
        UnlockResult.Locked
    }
}
