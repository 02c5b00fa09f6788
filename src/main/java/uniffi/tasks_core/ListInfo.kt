package uniffi.tasks_core

/**
 * A list's id, its name, and whether it is deleted (kept until purged).
 */
data class ListInfo (
    var `listId`: kotlin.String, 
    var `name`: kotlin.String, 
    var `deleted`: kotlin.Boolean
) {
    
    companion object
}
