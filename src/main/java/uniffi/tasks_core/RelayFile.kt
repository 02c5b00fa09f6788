/*
 * Mutable record of a file ID, an optional finish string and a deleting flag that defaults to
 * false.
 */
package uniffi.tasks_core

data class RelayFile (
    var fileId: kotlin.String, 
    var finishedOn: kotlin.String?, 
    var deleting: kotlin.Boolean = false
) {
    public companion object
}
