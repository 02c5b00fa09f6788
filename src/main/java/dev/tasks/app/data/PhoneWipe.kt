package dev.tasks.app.data

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Erases every piece of household data from this phone.
 *
 * Every store that [ListsHolder.filesDir] holds is dropped whole in one sweep, together with the account file
 * (`account.bin`). The vault lives in its own `vault` subdirectory of that same directory and is dropped last,
 * after its holder has been forgotten.
 *
 * The wipe stops sync and drops every handle BEFORE erasing, so nothing writes a path mid-delete; and a path that
 * will not go is an ERROR, never a silent success. The stores are listed explicitly.
 */
object PhoneWipe {
    /** The vault's subdirectory of `filesDir`. */
    const val VAULT = "vault"

    /** The stores a wipe erases: the list stores and the account file. Not the vault — see [wipe]. */
    internal val STORES = listOf("lists", "household", "attachments",
        "recovery-host", "account.bin", "account.bin.tmp",
        "deletion-misses", "deletion-misses.tmp")

    /** The `cacheDir` subtrees a wipe drops. */
    private val CACHES = listOf("open", "upload")

    /** Counts wipes that have ended, whether they succeeded or failed. */
    private val count = MutableStateFlow(0)
    /**
     * Read-only view that rises by one for each wipe that ends, including a failed one.
     */
    val wipes: StateFlow<Int> = count.asStateFlow()

    /** True only while a wipe is running — from before the sync stops to when [wipe] returns or escapes. */
    val wiping: Boolean
        get() = wipingNow

    /**
     * Volatile, so a read on another thread sees the flag wipe sets, without a lock.
     */
    @Volatile private var wipingNow = false

    suspend fun wipe(context: Context, stopSync: () -> Unit) {
        // Set before stopSync, so wiping already reads true while sync is stopping.
        wipingNow = true
        try {
            // Stop sync first, so nothing then writes a path being erased.
            stopSync()
            // Off the main thread, and UNCANCELLABLE: a navigation may cancel whoever called wipe, but the erasing itself
            // cannot stop half-way.
            withContext(NonCancellable + Dispatchers.IO) {
                val root = ListsHolder.filesDir(context)
                // The handles are dropped before any store is erased, so no open list writes a
                // path mid-delete.
                ListsHolder.forget()
                erase(root, STORES)
                // Cache results are ignored: a cache that stays does not fail the wipe, unlike a
                // store.
                for (dir in CACHES) File(context.cacheDir, dir).deleteRecursively()
                // Last: the vault's holder is dropped before its directory is erased.
                VaultHolder.forget()
                erase(root, listOf(PhoneWipe.VAULT))
            }
        } finally {
            // Cleared in finally, so it goes false even when erasing threw.
            wipingNow = false
            // Emitted even when the erasing threw.
            count.update { it + 1 }
        }
    }

    /**
     * Throws on the first name that remains, leaving later names untouched. A name already absent
     * passes.
     */
    internal fun erase(root: File, names: List<String>) {
        for (name in names) {
            val target = File(root, name)
            // deleteRecursively reports failure as a boolean it never raises, so the failure has to be ours to throw.
            if (!target.deleteRecursively() || target.exists()) {
                throw IOException("could not erase $name")
            }
        }
    }
}
