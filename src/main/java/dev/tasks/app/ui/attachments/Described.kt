package dev.tasks.app.ui.attachments

/** The file name and media type of an attachment. */
class Described(
    val name: String,
    val mediaType: String,
)
