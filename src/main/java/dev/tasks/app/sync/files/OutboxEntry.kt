package dev.tasks.app.sync.files

import uniffi.tasks_core.NewAttachment

/** A queued upload. [replace] routes the completing record to the replace path; otherwise
 *  it's an add. */
data class OutboxEntry(
    val listId: ListId,
    val taskId: TaskId,
    val replace: Boolean,
    val attachment: NewAttachment,
    val chunkBytes: List<Long>,
    val thumbBytes: Long?,
)
