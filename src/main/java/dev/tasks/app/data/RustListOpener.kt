package dev.tasks.app.data

import java.io.File
import uniffi.tasks_core.TasksCore
import uniffi.tasks_core.openAllLists

/**
 * The production opener: opens every list through the core, wrapping each live list in a [RustTasks] wrapper behind
 * all three ports ([Tasks], [SyncPort], [ListPort]).
 *
 * One entry's failure rides back in the entry, never rejecting the batch, so one unopenable store never blocks the
 * openable lists.
 */
internal object RustListOpener : ListOpener {
    override fun openAll(filesDir: File): List<Opening> =
        openAllLists(filesDir.path).map { entry ->
            val core = entry.core
            // A null core means this entry failed to open. Its error rides back with the id kept,
            // instead of failing the batch.
            if (core != null) {
                Opening(id = entry.listId, list = wrap(core), error = null)
            } else {
                Opening(id = entry.listId, list = null, error = entry.error)
            }
        }

    override fun create(filesDir: File, name: String): OpenList {
        // Any failure from [TasksCore.createList] propagates.
        return wrap(TasksCore.createList(filesDir.path, name))
    }

    /** Wraps one live per-list [core] into the list's three ports over a single wrapper, stamping its device id. */
    fun wrap(core: TasksCore): OpenList {
        // One wrapper backs all three ports, so writes, sync and sharing reach this same core.
        val wrapper = RustTasks(core)
        val info = core.listInfo()
        // The id, name and deleted flag come from the core's own listInfo, for both opened and
        // newly created lists.
        return OpenList(
            id = info.listId,
            name = info.name,
            deleted = info.deleted,
            tasks = wrapper,
            sync = wrapper,
            lists = wrapper,
            deviceId = core.syncInfo().deviceId,
        )
    }
}
