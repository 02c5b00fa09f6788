/*
 * Adds a category from an already cleaned name, then, if this list's new-category sheet is still
 * open, swaps it for the add-task sheet with the new category selected and fresh defaults. A
 * rejected title returns false quietly. A storage failure shows an error, closes that sheet and
 * returns false.
 */
package dev.tasks.app.ui

import dev.tasks.app.data.Tasks
import uniffi.tasks_core.CoreException

internal class AddCategoryAction(
    private val clean: String,
    private val model: TasksViewModel,
    private val listId: String,
) {
    suspend operator fun invoke(tasks: Tasks): Boolean {
        try {
            val categoryId = tasks.addCategory(clean)
            val categories = tasks.categories()
            // The due default comes from dueFor, given today's date as an ISO string.
            val due: String = model.dueFor(tasks, model._state.value.today.toString())
            val members = tasks.members()
            val defaults = AddDefaults(categories, due, members)
            // The suspend calls above may finish after the user has left this sheet, so the sheet
            // is replaced only if it is still the same one.
            if (model._state.value.sheet == OpenSheet.NewCategory(listId)) {
                model._state.value = model._state.value.copy(
                    sheet = OpenSheet.Add(listId, categoryId),
                    addDefaults = defaults,
                )
            }
            return true
        } catch (e: CoreException.InvalidTitle) {
            return false
        } catch (e: CoreException.Io) {
            model.raise(SnackbarMessage.Error("Couldn't save changes"))
            if (model._state.value.sheet == OpenSheet.NewCategory(listId)) model.closeSheet()
            return false
        }
    }
}
