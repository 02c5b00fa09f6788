/*
 * Turns the view model's toggleMine call into a no-argument callback object that keeps no state.
 */
package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel

/** Toggles the own-tasks filter. */
internal class ToggleMineAction(private val viewModel: TasksViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleMine()
    }
}
