/*
 * Turns the view model's cancelDeleteCategory call into a no-argument callback object that holds
 * no state of its own.
 */
package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel

/** Cancels deleting a category. */
internal class CancelDeleteCategoryAction(private val viewModel: TasksViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.cancelDeleteCategory()
    }
}
