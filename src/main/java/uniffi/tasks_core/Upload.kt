/*
 * Carries raw bytes with a locator and tag; generated equality compares the array by reference.
 */
package uniffi.tasks_core

data class Upload (
    var `locator`: String, 
    var `bytes`: ByteArray, 
    var `tag`: String
) {
    companion object
}
