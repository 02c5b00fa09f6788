package dev.tasks.app.sync.files

/** One attach flow: the list, task and attachment it belongs to, with the file's name, type and start time. */
data class AttachIntent(
    val listId: String,
    val taskId: String,
    val attachmentId: String,
    val name: String,
    val mediaType: String,
    val startedAtMs: Long,
)
