/*
 * Mutable record of one attachment's metadata: stored file, optional thumbnail, chunk count,
 * checksum, and who added or edited it.
 */
package uniffi.tasks_core

/**
 * Generated equals and hashCode compare the key array by reference, not by its bytes.
 */
data class AttachmentInfo (
    var `id`: kotlin.String, 
    var `name`: kotlin.String, 
    var `mediaType`: kotlin.String, 
    var `size`: kotlin.ULong, 
    var `sha256`: kotlin.String, 
    var `key`: kotlin.ByteArray, 
    var `fileId`: kotlin.String, 
    var `chunks`: kotlin.ULong, 
    var `thumbFileId`: kotlin.String?, 
    var `kind`: AttachmentKind, 
    var `addedBy`: kotlin.String, 
    var `addedOn`: kotlin.String, 
    var `editedBy`: kotlin.String?, 
    var `editedOn`: kotlin.String?
) {
    companion object
}
