/*
 * Supplies today's date from the system clock in the default time zone.
 */
package dev.tasks.app.ui

import java.time.LocalDate

internal object DefaultToday : () -> LocalDate {
    override fun invoke(): LocalDate = LocalDate.now()
}
