/*
 * Calls ListsHolder.refreshOthers with the given id, suspending until done; any exception reaches
 * the caller.
 */
package dev.tasks.app

import dev.tasks.app.data.ListsHolder

internal suspend fun refreshOthers(id: String) {
    ListsHolder.refreshOthers(id)
}
