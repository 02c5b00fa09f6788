package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel
import java.time.YearMonth

/** Shows the given month in the calendar. */
internal class ShowMonthAction(private val viewModel: TasksViewModel) : Function1<YearMonth, Unit> {
    override fun invoke(p1: YearMonth) {
        // Any month is forwarded unchanged, and no bounds are checked here.
        viewModel.showMonth(p1)
    }
}
