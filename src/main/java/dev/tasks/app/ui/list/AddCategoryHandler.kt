package dev.tasks.app.ui.list

import dev.tasks.app.ui.OpenSheet
import dev.tasks.app.ui.TasksViewModel

/** Adds a category to the list of the open new-category sheet. */
internal class AddCategoryHandler(private val viewModel: TasksViewModel, private val sheet: OpenSheet) : suspend (String) -> Boolean {
    override suspend fun invoke(name: String): Boolean {
        // Throws ClassCastException unless the sheet captured at construction is NewCategory; it
        // is never re-read.
        val listId = (sheet as OpenSheet.NewCategory).listId
        return viewModel.addCategory(listId, name)
    }
}
