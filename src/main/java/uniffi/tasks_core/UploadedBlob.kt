/*
 * Records an uploaded blob's locator and tag, without its bytes.
 */
package uniffi.tasks_core

data class UploadedBlob (
    var `locator`: String, 
    var `tag`: String
) {
    companion object
}
