package dev.tasks.app.ui.sheet

import java.time.LocalDate

/** Quick-pick shortcuts relative to [today], as ISO date strings. */
internal class DuePresets(today: LocalDate) {
    val today = today.toString()
    /**
     * The initializers here read the LocalDate constructor parameter, not the String property
     * above.
     */
    val tomorrow = today.plusDays(1).toString()
    val in7 = today.plusDays(7).toString()
    val in30 = today.plusDays(30).toString()
}
