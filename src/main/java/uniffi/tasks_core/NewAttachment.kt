/*
 * Carries one attachment's metadata and key bytes; size and chunks are unsigned longs, and only
 * thumbFileId may be null.
 */
package uniffi.tasks_core

public data class NewAttachment (
    var `id`: String, 
    var `name`: String, 
    var `mediaType`: String, 
    var `size`: ULong, 
    var `sha256`: String, 
    var `key`: kotlin.ByteArray, 
    var `fileId`: String, 
    var `chunks`: ULong, 
    var `thumbFileId`: String?, 
    var `kind`: AttachmentKind)   {
    
    companion object
}
