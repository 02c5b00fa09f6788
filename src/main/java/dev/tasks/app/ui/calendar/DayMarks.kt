package dev.tasks.app.ui.calendar

import java.time.LocalDate

/** Display-ready marks for a single calendar day, built by [mergeMonths]. */
data class DayMarks(
    /** The calendar date this entry describes. */
    val date: LocalDate,
    /** The day's dots, cut to [DotsShownWhenMore] when there were more than [MaxDots]. */
    val dots: List<String>,
    /** True when dots were left out of [dots]. */
    val more: Boolean,
    /** Sum of the core's totals for this date across all merged months. */
    val total: Int,
    /** True when any merged month flagged this date as overdue. */
    val overdue: Boolean,
)
