package dev.tasks.app

import dev.tasks.app.data.ListsHolder
import dev.tasks.app.ui.TasksViewModel

/** Refresh [s] and the other lists, then reload [vm]. */
private suspend fun refreshListsFor(s: String, vm: TasksViewModel) {
    ListsHolder.refresh(s)
    ListsHolder.refreshOthers(s)
    // Reload runs only after both refreshes have returned.
    vm.reload()
}
