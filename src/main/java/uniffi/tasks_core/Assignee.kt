/*
 * Mutable data class with two non-null strings, memberId and initials.
 */
package uniffi.tasks_core

data class Assignee (
    var `memberId`: kotlin.String , 
    var `initials`: kotlin.String 
) {
    companion object
}
