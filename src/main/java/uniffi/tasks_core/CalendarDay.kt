package uniffi.tasks_core

/**
 * One calendar day: which lists have tasks on it (`dots`), how many tasks are due (`total`),
 * and whether anything on it is overdue.
 */
data class CalendarDay (
    var `date`: kotlin.String, 
    var `dots`: List<kotlin.String>, 
    var `total`: kotlin.UInt, 
    var `overdue`: kotlin.Boolean
) {
    /**
     * copy() is shallow, so a copy shares the same dots list.
     */
    companion object
}
