package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel
import java.time.LocalDate

/** Picks a day in the calendar. */
internal class PickDayAction(private val viewModel: TasksViewModel) : Function1<LocalDate, Unit> {
    override fun invoke(p1: LocalDate) {
        // The day is forwarded unchanged, with no check against the shown month.
        viewModel.pickDay(p1)
    }
}
