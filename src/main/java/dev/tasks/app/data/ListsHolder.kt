package dev.tasks.app.data

import android.content.Context
import androidx.annotation.VisibleForTesting
import dev.tasks.app.sync.AccountBeingDeletedException
import dev.tasks.app.sync.accountBeingDeleted
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.TasksCore

object ListsHolder {
    private val listsFlow = MutableStateFlow<List<OpenList>>(listOf())
    // Lists that could not be opened, with their error text.
    private val failedFlow = MutableStateFlow<List<FailedList>>(listOf())
    // Per list id: names of the other active members (null when unnamed).
    private val othersFlow =
        MutableStateFlow<Map<String, List<String?>>>(mapOf())
    // The result of the first load, including a failed one.
    private var cached: Result<Unit>? = null
    private val lock = Mutex()
    // Replaces the app files dir when set through reset().
    private var root: File? = null

    val lists: StateFlow<List<OpenList>> = listsFlow.asStateFlow()
    val failed: StateFlow<List<FailedList>> = failedFlow.asStateFlow()
    val others: StateFlow<Map<String, List<String?>>> = othersFlow.asStateFlow()

    private var opener: ListOpener = RustListOpener

    // Supplies the vault checked before a list is created.
    @VisibleForTesting @Volatile var barrierVault: () -> Any? = { VaultHolder.opened() }

    // Opens every list once the storage keys are unlocked.
    suspend fun get(context: Context): Result<Unit> {
        // Refuses with Locked before any file under the dir is touched.
        if (StorageKeys.unlock(context) != UnlockResult.Ready)
            return Result.failure(CoreException.Locked())
        return get(filesDir(context))
    }

    // Opens every list under the given dir once; later calls return the held result.
    suspend fun get(filesDir: File): Result<Unit> =
        lock.withLock {
            // A failed load is cached too, so later calls return the same failure until forget()
            // or reset() clears it.
            cached ?: withContext(Dispatchers.IO) {
                try {
                    FreshInstall.markIfNew(filesDir)
                    val result = opener.openAll(filesDir)
                    listsFlow.value =
                        result
                            .mapNotNull { it.list }
                            .map { refreshing(it) }
                            .sortedBy { it.id }
                    failedFlow.value =
                        result
                            .filter { it.list == null }
                            .map { FailedList(it.id, it.error.orEmpty()) }
                    refreshAllOthers()
                    Result.success(Unit)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }.also { cached = it }
        }

    // Creates a list once the storage keys are unlocked.
    suspend fun create(context: Context, name: String): Result<OpenList> {
        if (StorageKeys.unlock(context) != UnlockResult.Ready)
            return Result.failure(CoreException.Locked())
        return create(filesDir(context), name)
    }

    // Loads the lists first; refused while the account is being deleted.
    suspend fun create(filesDir: File, name: String): Result<OpenList> {
        get(filesDir).onFailure { return Result.failure(it) }
        // Checked only after the lists are loaded; a failed load is returned first.
        if (accountBeingDeleted(barrierVault())) return Result.failure(AccountBeingDeletedException())
        return withContext(Dispatchers.IO) {
            try {
                val list = refreshing(opener.create(filesDir, name))
                // Re-sorted by id so the list flow keeps its id order after an insert.
                listsFlow.update { (it + list).sortedBy { x -> x.id } }
                refreshOthers(list.id)
                Result.success(list)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    // Adds an opened list. A held list with the same id stays, unless the new
    // copy comes from a different device; returns the list that is kept.
    suspend fun adopt(list: OpenList): OpenList {
        // Wrapped once, outside the loop, so every retry offers the same object and the identity
        // checks in the caller hold.
        val joined = refreshing(list)
        while (true) {
            val current = listsFlow.value
            var kept = joined
            val next =
                current.firstOrNull { it.id == list.id }?.let { held ->
                    if (replacesCopy(held, list)) {
                        // Replaced in place; the id is unchanged, so the id order still holds.
                        current.map { if (it.id == list.id) joined else it }
                    } else {
                        kept = held
                        current
                    }
                } ?: (current + joined).sortedBy { it.id }
            // Retries from a fresh snapshot when another update changed the lists in between, so a
            // concurrent create or adopt is not lost.
            if (listsFlow.compareAndSet(current, next)) {
                refreshOthers(kept.id)
                return kept
            }
        }
    }

    suspend fun adopt(core: TasksCore): OpenList =
        // Closes the core when an already held list is kept instead.
        withContext(Dispatchers.IO) {
            val joined = RustListOpener.wrap(core)
            val kept = adopt(joined)
            // Only when the held list was kept; the new core then belongs to no held list and
            // would otherwise stay open.
            if (kept.tasks !== joined.tasks) core.close()
            kept
        }

    // Closes the old list's core unless a held list still uses its sync port.
    suspend fun closeReplaced(old: OpenList) {
        withContext(Dispatchers.IO) {
            // Compared by reference: another held list may still share this port, and closing the
            // core would break it.
            if (listsFlow.value.any { it.sync === old.sync }) return@withContext
            (old.sync as? RustTasks)?.core?.close()
        }
    }

    // Re-reads one list's name and deleted flag.
    suspend fun refresh(listId: String) {
        // Unknown ids are ignored without error.
        val list = listsFlow.value.firstOrNull { it.id == listId } ?: return
        val info = list.lists.info()
        // If the list was dropped after the read above, the map changes nothing.
        listsFlow.update { current ->
            current.map { if (it.id == listId) it.copy(name = info.name, deleted = info.deleted) else it }
        }
    }

    suspend fun refreshOthers(listId: String) {
        val list = listsFlow.value.firstOrNull { it.id == listId } ?: return
        try {
            val names =
                list.tasks.members()
                    .filter { it.active && !it.isYou }
                    .map { it.name?.trim()?.takeIf { n -> n.isNotEmpty() } }
            othersFlow.update { it + (listId to names) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The members could not be read; drop the list's entry.
            othersFlow.update { it - listId }
        }
    }

    private suspend fun refreshAllOthers() {
        for (list in listsFlow.value) refreshOthers(list.id)
    }

    // A failing list does not stop the others; cancellation still propagates.
    suspend fun refreshAll() {
        // Runs one list at a time, so a slow list delays the rest.
        for (list in listsFlow.value) try {
            refresh(list.id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        refreshAllOthers()
    }

    // Prefers an undeleted list, else any held list.
    fun interim(): OpenList? =
        lists.value.firstOrNull { !it.deleted } ?: lists.value.firstOrNull()

    suspend fun interimTasks(context: Context): Tasks {
        get(context).getOrThrow()
        // Throws IllegalStateException when no list is held, even after a successful load.
        return checkNotNull(interim()) { "no list" }.tasks
    }

    fun filesDir(context: Context): File = root ?: context.filesDir

    // Closes every core and clears the held state.
    suspend fun forget() {
        lock.withLock {
            withContext(Dispatchers.IO) {
                val current = listsFlow.value
                // Cleared under the lock, so a concurrent get() cannot return the old result or
                // reopen lists while the cores below are closed.
                cached = null
                listsFlow.value = listOf()
                failedFlow.value = listOf()
                othersFlow.value = mapOf()
                // Uses the snapshot taken before clearing, so exactly the cores that were held get
                // closed.
                current.forEach { (it.sync as? RustTasks)?.core?.close() }
            }
        }
    }

    // Restores the defaults, optionally with another root and opener.
    @VisibleForTesting
    fun reset(root: File?, opener: ListOpener? = null) {
        barrierVault = { VaultHolder.opened() }
        cached = null
        this.root = root
        this.opener = opener ?: RustListOpener
        listsFlow.value = listOf()
        failedFlow.value = listOf()
        othersFlow.value = mapOf()
    }

    // A copy with the same id from a different device replaces the held one.
    private fun replacesCopy(current: OpenList, joined: OpenList): Boolean =
        current.deviceId != null &&
            joined.deviceId != null &&
            current.deviceId != joined.deviceId

    private fun refreshing(list: OpenList): OpenList {
        // Each change through the port re-reads the list's metadata.
        val raw = list.lists
        val port =
            object : ListPort {
                override suspend fun info() = raw.info()

                override suspend fun rename(name: String) {
                    raw.rename(name)
                    refresh(list.id)
                }

                override suspend fun delete() {
                    raw.delete()
                    refresh(list.id)
                }

                override suspend fun restore() {
                    raw.restore()
                    refresh(list.id)
                }
            }
        // Only the port is replaced; every other field of the list is kept.
        return list.copy(lists = port)
    }
}
