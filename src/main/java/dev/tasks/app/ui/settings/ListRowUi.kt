package dev.tasks.app.ui.settings

/** One list row; [end] is what a swipe on it offers. */
data class ListRowUi(
    val id: String,
    val name: String,
    val end: ListEnd = ListEnd.DELETE,
)
