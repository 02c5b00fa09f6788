/*
 * Turns the view model's toggleOverdue call into a no-argument callback object that keeps no
 * state.
 */
package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel

/** Toggles the overdue filter. */
internal class ToggleOverdueAction(private val viewModel: TasksViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleOverdue()
    }
}
