package dev.tasks.app.ui

import dev.tasks.app.data.Tasks

/**
 * Delete a task, confirmed by a snackbar showing [text] whose Undo restores it.
 * A missing task is a no-op.
 */
internal suspend fun deleteTaskAction(
    tasks: Tasks,
    model: TasksViewModel,
    id: String,
    text: String,
    listId: String,
) {
    // Checked first so an unknown id never offers an Undo.
    tasks.task(id) ?: return
    tasks.delete(id)
    model.raise(SnackbarMessage.Undoable(text, UndoAction.Restore(listId, id)))
}
