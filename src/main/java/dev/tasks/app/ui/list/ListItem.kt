package dev.tasks.app.ui.list

import uniffi.tasks_core.Row

// One renderable entry in the grouped list — a top-level task, or a subtask entry row owned by its parent.
sealed interface ListItem {
    val key: String

    data class Task(val row: Row) : ListItem {
        override val key: String get() = row.id
    }

    data class SubtaskInput(val groupId: String) : ListItem {
        /**
         * The prefix keeps this key distinct from a Task keyed by the same id.
         */
        override val key: String get() = "subtask-$groupId"
    }
}
