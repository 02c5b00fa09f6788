/*
 * Plain data pairing the list's sections with an unsigned overdue count.
 */
package uniffi.tasks_core

data class TaskList (
    var `sections`: List<Section>, 
    var `overdueCount`: kotlin.UInt

) {
    
    companion object
}
