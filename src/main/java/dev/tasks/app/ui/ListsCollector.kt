/*
 * Passes each emitted list of OpenList values unchanged to the model's onLists handler.
 */
package dev.tasks.app.ui

import dev.tasks.app.data.OpenList
import kotlinx.coroutines.flow.FlowCollector

internal class ListsCollector(
    private val model: TasksViewModel,
) : FlowCollector<List<OpenList>> {
    override suspend fun emit(value: List<OpenList>) {
        model.onLists(value)
    }
}
