/*
 * Turns the view model's closeSheet call into a no-argument callback object that keeps no state.
 */
package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel

/** Closes the open sheet. */
internal class CloseSheetAction(private val viewModel: TasksViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeSheet()
    }
}
