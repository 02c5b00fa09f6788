/*
 * Mutable data class with two string fields, either of which may be null.
 */
package uniffi.tasks_core

data class Abandoned (
    var `removedMember`: String? , 
    var `revokeDevice`: String? 
) {
    companion object
}
