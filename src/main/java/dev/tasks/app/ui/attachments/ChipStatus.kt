package dev.tasks.app.ui.attachments

/** Status message for a chip. */
internal class ChipStatus(
    val message: String,
    val problem: Boolean,
    val named: Boolean = false,
)
