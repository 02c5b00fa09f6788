package dev.tasks.app.ui.attachments

/** Draft state of a text attachment: its name and body. */
class TextDraft(
    val name: String = "Text",
    val body: String = "",
    /** Id of the existing attachment this draft replaces, or null for a new one. */
    val replacesId: String? = null,
)
