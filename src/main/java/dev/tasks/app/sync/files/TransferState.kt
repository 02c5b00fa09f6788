/*
 * Uploading and Downloading carry a progress fraction; Refused carries its UploadRefused reason.
 */
package dev.tasks.app.sync.files

/** Transfer state of an attachment. */
sealed interface TransferState {
    /**
     * PendingUpload starts each staged entry at Uploading(0f).
     */
    data class Uploading(val fraction: Float) : TransferState
    data class Downloading(val fraction: Float) : TransferState
    data object Failed : TransferState
    data object Lost : TransferState
    data class Refused(val why: UploadRefused) : TransferState
    data object Gone : TransferState
    data object Ready : TransferState
}
