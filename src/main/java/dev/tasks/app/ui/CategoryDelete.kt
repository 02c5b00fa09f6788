package dev.tasks.app.ui

/** A pending category delete. */
data class CategoryDelete(val listId: String, val id: String, val count: Int)
