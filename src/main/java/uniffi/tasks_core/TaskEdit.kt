/*
 * Editable task fields as plain data; unlike TaskDetail, repeat may be null here.
 */
package uniffi.tasks_core

data class TaskEdit (
    var `title`: kotlin.String, 
    var `due`: kotlin.String?, 
    var `categoryId`: kotlin.String, 
    var `note`: kotlin.String?, 
    var `repeat`: Repeat?

) {
    
    companion object
}
