package dev.tasks.app.ui

import uniffi.tasks_core.TaskList

/** One list, rendered as a section in the All view. */
data class ListSection(
    val listId: String,
    val listName: String,
    val list: TaskList,
)
