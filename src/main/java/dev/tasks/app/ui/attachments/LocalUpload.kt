package dev.tasks.app.ui.attachments

/** A local file added for upload. */
internal class LocalUpload(
    val id: String,
    val name: String,
    val mediaType: String,
)
