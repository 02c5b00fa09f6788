package dev.tasks.app.ui.list

import dev.tasks.app.ui.OpenSheet
import dev.tasks.app.ui.TasksViewModel

/** Adds a task to the list of the open add sheet. */
internal class AddHandler(private val viewModel: TasksViewModel, private val sheet: OpenSheet) : suspend (String, String, String, String) -> Boolean {
    override suspend fun invoke(p1: String, p2: String, p3: String, p4: String): Boolean {
        // Throws ClassCastException unless the captured sheet is Add. The four strings reach add
        // unchanged and in order.
        val listId = (sheet as OpenSheet.Add).listId
        return viewModel.add(listId, p1, p2, p3, p4)
    }
}
