package uniffi.tasks_core

/**
 * Bundles to upload again and old blobs to delete.
 */
data class RecoveryStale(
    var reupload: List<Upload>, 
    var delete: List<UploadedBlob>
)
