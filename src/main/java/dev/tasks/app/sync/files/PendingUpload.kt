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
) {
    /** A staged upload; a live transfer state replaces the Uploading(0) it starts with. */
    constructor(entry: OutboxEntry) : this(
        entry.attachment.id, entry.taskId, entry.listId, entry.attachment.name, entry.attachment.mediaType,
        TransferState.Uploading(0f),
    )

    /** An upload that was begun but never staged: failed, and marked interrupted. */
    constructor(intent: AttachIntent) : this(
        intent.attachmentId, intent.taskId, intent.listId, intent.name, intent.mediaType, TransferState.Failed,
        interrupted = true,
    )
}

