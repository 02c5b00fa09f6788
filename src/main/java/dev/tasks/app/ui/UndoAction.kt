/*
 * Each variant names a task by listId and id and says which change to apply; toggleComplete pairs
 * completing with Reopen and reopening with Complete.
 */
package dev.tasks.app.ui

sealed interface UndoAction {
    val listId: String
    val id: String

    data class Complete(override val listId: String, override val id: String) : UndoAction
    data class Reopen(override val listId: String, override val id: String) : UndoAction
    data class Restore(override val listId: String, override val id: String) : UndoAction
    data class RestoreCategory(override val listId: String, override val id: String) : UndoAction
    data class SetAssignee(
        override val listId: String,
        override val id: String,
        val expected: String?,
        val previous: String?,
    ) : UndoAction
    /**
     * Unlike SetAssignee's values, SetDue's previous value cannot be null.
     */
    data class SetDue(override val listId: String, override val id: String, val previous: String) : UndoAction
}
