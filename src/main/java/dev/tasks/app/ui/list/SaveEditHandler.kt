/*
 * Forwards a task edit and its assignee pick to the view model's save, taking the list and task
 * ids from the sheet given at construction.
 */
package dev.tasks.app.ui.list

import dev.tasks.app.ui.AssigneePick
import dev.tasks.app.ui.OpenSheet
import dev.tasks.app.ui.TasksViewModel
import uniffi.tasks_core.TaskEdit

/** Saves the edit of the task open in the edit sheet. */
internal class SaveEditHandler(private val viewModel: TasksViewModel, private val sheet: OpenSheet) : suspend (TaskEdit, AssigneePick) -> Boolean {
    override suspend fun invoke(edit: TaskEdit, assignee: AssigneePick): Boolean {
        // The sheet must be OpenSheet.Edit by the time this runs; any other variant makes the cast
        // throw before save is reached.
        val listId = (sheet as OpenSheet.Edit).listId
        val id = (sheet as OpenSheet.Edit).id
        return viewModel.save(listId, id, edit, assignee)
    }
}
