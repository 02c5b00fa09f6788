/*
 * Mutable record pairing a due flag with a byThisDevice flag.
 */
package uniffi.tasks_core

data class RotationDue (
    var `due`: kotlin.Boolean, 
    var `byThisDevice`: kotlin.Boolean
) {
    public companion object
}
