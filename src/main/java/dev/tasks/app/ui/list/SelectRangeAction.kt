/*
 * Turns the view model's selectRange call into a one-argument callback that passes its DateRange
 * on unchanged.
 */
package dev.tasks.app.ui.list

import dev.tasks.app.ui.TasksViewModel
import uniffi.tasks_core.DateRange

/** Selects a date range. */
internal class SelectRangeAction(private val viewModel: TasksViewModel) : Function1<DateRange, Unit> {
    override fun invoke(p1: DateRange) {
        viewModel.selectRange(p1)
    }
}
