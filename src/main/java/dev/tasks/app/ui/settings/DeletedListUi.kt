package dev.tasks.app.ui.settings

/** A deleted list offered for restore in the sync section. */
data class DeletedListUi(val id: String, val name: String)
