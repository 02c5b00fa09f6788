package dev.tasks.app.ui.attachments

import dev.tasks.app.sync.files.AttachmentsBackend

/**
 * Attachment settings for a task form: the list, the backend, whether
 * editing is allowed and the removal callback.
 */
class AttachmentsPanel(
    val listId: String,
    val backend: AttachmentsBackend,
    val canEdit: Boolean,
    val onRemove: (String, String) -> Unit,
)
