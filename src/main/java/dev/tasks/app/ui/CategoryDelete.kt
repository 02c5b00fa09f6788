package dev.tasks.app.ui

/** A pending category delete. */
internal data class CategoryDelete(val listId: String, val id: String, val count: Int)
