package uniffi.tasks_core

/**
 * What the task list shows: a date range, overdue only, only tasks assigned to me, and optionally
 * one picked day (ISO yyyy-MM-dd). Wire order: range, overdueOnly, mine, day.
 */
data class ListFilter (
    var `range`: DateRange, 
    var `overdueOnly`: kotlin.Boolean, 
    var `mine`: kotlin.Boolean, 
    var `day`: kotlin.String? = null
) {
    
    companion object
}
