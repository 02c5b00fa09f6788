/*
 * Turns the view model's clearDay call into a no-argument callback object that keeps no state.
 */
package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel

/** Clears the picked day. */
internal class ClearDayAction(private val viewModel: TasksViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearDay()
    }
}
