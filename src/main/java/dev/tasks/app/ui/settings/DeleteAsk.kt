package dev.tasks.app.ui.settings

/** A delete-list request awaiting confirmation. */
private data class DeleteAsk(val id: String, val name: String, val count: Int)
