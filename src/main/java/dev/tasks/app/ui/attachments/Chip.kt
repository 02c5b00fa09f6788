package dev.tasks.app.ui.attachments

import uniffi.tasks_core.AttachmentInfo

/** One attachment shown as a chip. */
internal class Chip(
    val id: String,
    val name: String,
    val mediaType: String,
    val size: Long?,
    val info: AttachmentInfo?,
)
