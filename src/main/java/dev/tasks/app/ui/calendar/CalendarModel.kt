package dev.tasks.app.ui.calendar

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.WeekFields
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import uniffi.tasks_core.CalendarMonth

/** A day with more dots than this is marked as having more. */
internal const val MaxDots = 6

/** When a day has more than [MaxDots] dots, this many are kept. */
internal const val DotsShownWhenMore = 5

/**
 * Merges per-month day summaries from the core into one date-indexed map for the grid.
 *
 *  - dots of the same date are concatenated across months;
 *  - totals of the same date are summed;
 *  - [DayMarks.overdue] is true if any month flags the date as overdue;
 *  - a day with more than [MaxDots] dots keeps only the first [DotsShownWhenMore] and has
 *    [DayMarks.more] set.
 *
 * A date only appears here if the core emitted a day for it.
 */
internal fun mergeMonths(months: List<CalendarMonth>): Map<LocalDate, DayMarks> {
    // LinkedHashMap keeps the order in which dates first appear.
    val dotsByDate = LinkedHashMap<LocalDate, MutableList<String>>()
    val totals = HashMap<LocalDate, Int>()
    val overdue = HashSet<LocalDate>()

    for (month in months) {
        for (day in month.days) {
            // Dates must be ISO yyyy-MM-dd; any other form throws, which aborts the whole merge.
            val date = LocalDate.parse(day.date)
            dotsByDate.getOrPut(date) { ArrayList() }.addAll(day.dots)
            totals[date] = (totals[date] ?: 0) + day.total.toInt()
            if (day.overdue) overdue.add(date)
        }
    }

    val result = LinkedHashMap<LocalDate, DayMarks>(dotsByDate.size)
    for ((date, dots) in dotsByDate) {
        // Seven dots keep five and set more; exactly six keep all six, with more false.
        val more = dots.size > MaxDots
        // Both branches return a new list, so the result never shares the mutable working list.
        val shown = if (more) dots.take(DotsShownWhenMore) else dots.toList()
        // getValue cannot throw here, because every date in dotsByDate got a total in the same
        // loop.
        result[date] = DayMarks(
            date = date,
            dots = shown,
            more = more,
            total = totals.getValue(date),
            overdue = date in overdue,
        )
    }
    return result
}

/**
 * Maps the week-start preference to the first day of the week: "monday" and "sunday" are
 * taken as given, anything else follows [locale].
 */
internal fun weekStart(pref: String, locale: Locale): DayOfWeek = when (pref) {
    "sunday" -> DayOfWeek.SUNDAY
    "monday" -> DayOfWeek.MONDAY
    else -> WeekFields.of(locale).firstDayOfWeek
}
