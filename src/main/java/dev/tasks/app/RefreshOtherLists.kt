package dev.tasks.app

import dev.tasks.app.data.ListsHolder

/** Refresh every list other than the one with [id]. */
suspend fun refreshOtherLists(id: String) {
    // Suspends until the holder's refresh returns, so callers wait on it.
    ListsHolder.refreshOthers(id)
}
