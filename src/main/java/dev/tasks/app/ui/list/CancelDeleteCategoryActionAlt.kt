/*
 * A no-argument callback object that forwards each call straight to the view model's
 * cancelDeleteCategory.
 */
package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel

/** Cancels deleting a category. */
internal class CancelDeleteCategoryActionAlt(private val viewModel: TasksViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.cancelDeleteCategory()
    }
}
