package dev.tasks.app.ui

import dev.tasks.app.data.Tasks

/**
 * Delete a category, confirmed by a restorable snackbar carrying
 * [UndoAction.RestoreCategory]. No read-before.
 */
internal suspend fun confirmDeleteCategoryAction(
    tasks: Tasks,
    model: TasksViewModel,
    id: String,
    listId: String,
) {
    tasks.deleteCategory(id)
    // Raised only after deleteCategory returns; an exception skips the snackbar.
    model.raise(
        SnackbarMessage.Undoable("Category deleted", UndoAction.RestoreCategory(listId, id)),
    )
}
