/*
 * A stateless no-argument callback object that forwards each call straight to the view model's
 * closeCalendar.
 */
package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel

/** Closes the calendar. */
internal class CloseCalendarAction2(private val viewModel: TasksViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeCalendar()
    }
}
