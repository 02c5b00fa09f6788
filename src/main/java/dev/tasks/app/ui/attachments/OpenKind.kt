package dev.tasks.app.ui.attachments

/** How an attachment opens: in the photo viewer, the text viewer, another app, or not (HTML). */
enum class OpenKind { PHOTO, TEXT, FILE, HTML }
