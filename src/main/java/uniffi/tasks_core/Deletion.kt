/*
 * Pairs a list of DeletionPick entries with a list of identifier strings.
 */
package uniffi.tasks_core

data class Deletion (
    var picks: List<DeletionPick>, 
    var done: List<kotlin.String>
) {
    
    companion object
}
