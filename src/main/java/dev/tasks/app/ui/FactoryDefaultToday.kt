package dev.tasks.app.ui

import java.time.LocalDate

/**
 * Returns today's date from the system clock in the default time zone.
 */
internal object FactoryDefaultToday : () -> LocalDate {
    override operator fun invoke(): LocalDate = LocalDate.now()
}
