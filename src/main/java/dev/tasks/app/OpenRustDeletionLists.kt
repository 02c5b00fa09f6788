package dev.tasks.app

import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.RustTasks
import dev.tasks.app.sync.DeletionList
import dev.tasks.app.sync.OpenDeletionList

/** The open lists that sync through [RustTasks], as deletion candidates. */
class OpenRustDeletionLists {
    /**
     * Reads the current list snapshot and skips lists whose sync is not RustTasks.
     */
    suspend operator fun invoke(): List<DeletionList> =
        ListsHolder.lists.value
            .filter { it.sync is RustTasks }
            .map(::OpenDeletionList)
}
