package dev.tasks.app.ui

import dev.tasks.app.data.Tasks

/**
 * Set or clear ([Tasks.setTaskDue]) a task's deadline, confirmed by a snackbar
 * whose Undo restores the prior due value (empty when there was none). A no-op
 * change (already the target) shows no confirmation. A missing task is a no-op.
 */
internal suspend fun changeDueAction(
    tasks: Tasks,
    model: TasksViewModel,
    id: String,
    due: String?,
    listId: String,
) {
    val task = tasks.task(id) ?: return
    // With no due, the undo carries an empty string rather than null.
    val before = task.due ?: ""
    if (before == (due ?: "")) return
    // Written before the snackbar, so Undo always refers to a committed change.
    tasks.setTaskDue(id, due)
    model.raise(SnackbarMessage.Undoable("Date changed", UndoAction.SetDue(listId, id, before)))
}
