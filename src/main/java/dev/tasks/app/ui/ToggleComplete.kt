/*
 * Flips a task's completion and raises an undoable snackbar whose action reverses that change.
 */
package dev.tasks.app.ui

import dev.tasks.app.data.Tasks

internal suspend fun Tasks.toggleComplete(listId: String, id: String, model: TasksViewModel) {
    // A null lookup ends the call with no change and no snackbar.
    val task = task(id) ?: return
    if (!task.completed) {
        complete(id, model._state.value.today.toString())
        model.raise(SnackbarMessage.Undoable("Task completed", UndoAction.Reopen(listId, id)))
    } else {
        reopen(id)
        model.raise(SnackbarMessage.Undoable("Task reopened", UndoAction.Complete(listId, id)))
    }
}
