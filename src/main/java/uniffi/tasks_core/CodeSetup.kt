/*
 * Pairs a string with a byte array; equality compares the array by reference, not content.
 */
package uniffi.tasks_core

data class CodeSetup (
    var writeToken: kotlin.String, 
    var pakeHost: kotlin.ByteArray
) {
    
    companion object
}
