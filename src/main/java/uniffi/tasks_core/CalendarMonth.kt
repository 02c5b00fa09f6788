package uniffi.tasks_core

/**
 * A calendar grid: its days, and the day the week starts on.
 */
data class CalendarMonth (
    var `days`: List<CalendarDay>, 
    var `weekStartsOn`: kotlin.String
) {
    /**
     * copy() is shallow, so it shares the days list and each CalendarDay.
     */
    companion object
}
