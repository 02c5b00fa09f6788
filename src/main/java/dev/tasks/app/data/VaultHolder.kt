package dev.tasks.app.data

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.CoreException

/**
 * Owns the one [VaultPort] for the app process.
 *
 * The first [get] opens it through a [VaultOpener] on the IO dispatcher, under a lock, and
 * every later call gets the same cached instance. The root directory defaults to the app
 * files dir; [reset] re-points it, and the opener, for tests.
 *
 * The open-on preference lives in the vault. A legacy value still held by the display store
 * is migrated into the vault on first open, after which the vault is its only source.
 * [refreshOpenOn] re-reads it from the open vault.
 */
object VaultHolder {
    private val lock = Mutex()
    internal var cached: VaultPort? = null
    private var root: File? = null
    internal var opener: VaultOpener = RustVaultOpener

    /** The open-on preference, as read from the vault. */
    private val _openOn = MutableStateFlow(OpenOn.ALL)
    val openOn: StateFlow<OpenOn> = _openOn.asStateFlow()

    /**
     * The vault, opening it the first time. Fails with [CoreException.Locked] unless the
     * storage keys unlock. Resolves the root directory from [context] (app filesDir when not
     * overridden) and the display store for the legacy migration.
     */
    suspend fun get(context: Context): Result<VaultPort> {
        val readyKey = StorageKeys.unlock(context)
        if (readyKey !is UnlockResult.Ready) {
            return Result.failure(CoreException.Locked())
        }
        val filesDir = root ?: context.filesDir
        val display = DisplayHolder.get(context)
        return get(filesDir, display)
    }

    private val LOG = Logger.getLogger("VaultHolder")

    /**
     * The vault under [filesDir], opening it the first time. A vault that cannot be opened
     * leaves the open-on preference at the legacy or default value and fails; its callers
     * surface that.
     */
    @Suppress("TooGenericExceptionCaught") // open may throw any error.
    suspend fun get(
        filesDir: File,
        display: DisplayStore,
    ): Result<VaultPort> =
        lock.withLock {
            // Under the lock, so concurrent first calls open the vault once and the rest get the
            // cached instance.
            cached?.let { return@withLock Result.success(it) }
            withContext(Dispatchers.IO) {
                try {
                    val opened = opener.open(filesDir)
                    try {
                        // Migrates before the read below, so the published preference already
                        // includes a moved legacy value.
                        migrateOpenOn(opened, display)
                        _openOn.value = parse(opened.openOn())
                    } catch (failure: Throwable) {
                        (opened as? RustVault)?.close()
                        throw failure
                    }
                    // Cached only after migration and parsing succeed; any failure leaves it null,
                    // so the next get tries to open again.
                    cached = opened
                    Result.success(opened)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (throwable: Throwable) {
                    LOG.warning("vault did not open: ${throwable::class.java.simpleName}")
                    // With no vault, the legacy value from the display store (or ALL when absent
                    // or unknown) stands in for the preference.
                    _openOn.value = parse(display.legacyOpenOn())
                    Result.failure(throwable)
                }
            }
        }

    /** The vault if it is open, without opening it. */
    fun opened(): VaultPort? = cached

    /** Stores [value] as the open-on target in the vault. Fails if the vault is not open. */
    suspend fun setOpenOn(value: OpenOn) {
        val open = cached ?: error("the vault is not open")
        open.setOpenOn(value.stored)
        // Published only after the vault write returns; if that write throws, the flow keeps its
        // old value.
        _openOn.value = value
    }

    /** Re-reads [openOn] from the vault. No-op until the vault is open. */
    suspend fun refreshOpenOn() {
        val open = cached ?: return
        _openOn.value = parse(open.openOn())
    }

    /**
     * Closes and forgets the vault. A later [get] call reopens it.
     */
    suspend fun forget() =
        lock.withLock {
            withContext(Dispatchers.IO) {
                val open = cached
                cached = null
                _openOn.value = OpenOn.ALL
                (open as? RustVault)?.close()
            }
        }

    /**
     * Root-dir and opener override for tests. Passing no [opener] restores the default one.
     * Drops the cached vault without closing it, so a later [get] reopens under [root].
     */
    fun reset(
        root: File,
        opener: VaultOpener? = null,
    ) {
        // The old instance is not closed here, unlike in forget.
        cached = null
        this.root = root
        this.opener = opener ?: RustVaultOpener
        _openOn.value = OpenOn.ALL
    }

    /**
     * Moves a legacy open-on value held by the display store into the vault. Only a value
     * that names a current target is moved, so a stale one is never written. The vault
     * already holding a value has won. Either way the legacy value is dropped.
     */
    internal suspend fun migrateOpenOn(
        vault: VaultPort,
        display: DisplayStore,
    ) {
        val legacy = display.legacyOpenOn() ?: return
        // A value already in the vault takes precedence over the legacy one.
        if (vault.openOn() == null &&
            OpenOn.entries.any {
                it.stored == legacy
            }
        ) {
            vault.setOpenOn(legacy)
        }
        // Dropped whether or not it was moved, so the migration does nothing on later opens.
        display.dropLegacyOpenOn()
    }

    /** Parses the stored target, falling back to [OpenOn.ALL] for an absent or unknown value. */
    internal fun parse(stored: String?): OpenOn = OpenOn.entries.firstOrNull { it.stored == stored } ?: OpenOn.ALL
}
