package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel

/** Shows or hides the calendar. */
internal class ToggleCalendarAction(private val viewModel: TasksViewModel) : Function0<Unit> {
    override fun invoke() {
        // Each call flips the visibility, so calling twice restores it.
        viewModel.toggleCalendar()
    }
}
