package dev.tasks.app.sync.files

/** A pending upload as the UI renders it. */
data class PendingUpload(
    val attachmentId: AttachmentId,
    val taskId: TaskId,
    val listId: ListId,
    val name: String,
    val mediaType: String,
    val state: TransferState,
    val interrupted: Boolean = false,
)
