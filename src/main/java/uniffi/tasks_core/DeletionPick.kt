/*
 * Holds a list id and a member id, both mutable and compared by value.
 */
package uniffi.tasks_core

data class DeletionPick (
    var listId: kotlin.String, 
    var memberId: kotlin.String
) {
    
    companion object
}
