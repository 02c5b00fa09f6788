package dev.tasks.app.ui.attachments

/** The share and save actions for an export. */
class Exporter(
    val share: () -> Unit,
    val save: () -> Unit,
)
