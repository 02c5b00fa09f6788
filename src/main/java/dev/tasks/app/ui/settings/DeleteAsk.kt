package dev.tasks.app.ui.settings

/** A delete-list request awaiting confirmation. */
internal data class DeleteAsk(val id: String, val name: String, val count: Int)
