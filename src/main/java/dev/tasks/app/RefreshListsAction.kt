/*
 * Each invoke suspends until the shared ListsHolder has refreshed all lists.
 */
package dev.tasks.app

import dev.tasks.app.data.ListsHolder
import kotlinx.coroutines.CoroutineScope

private class RefreshListsAction {
    suspend operator fun invoke(scope: CoroutineScope) {
        /** Refresh all lists. */
        ListsHolder.refreshAll()
    }
}
