/*
 * Ignores the emitted map's contents; each emission re-runs onLists on the model's current lists
 * value.
 */
package dev.tasks.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ListsRefresher(
    private val model: TasksViewModel,
) : FlowCollector<Map<String, List<String>>> {
    override suspend fun emit(value: Map<String, List<String>>) {
        model.onLists(model.lists.value)
    }
}
