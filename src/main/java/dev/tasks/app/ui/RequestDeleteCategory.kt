package dev.tasks.app.ui

import dev.tasks.app.data.Tasks

/**
 * Ask to delete a category, routing on whether it has tasks: an empty category deletes at once
 * (undoable), a non-empty one shows the move-or-delete dialog with its count.
 */
internal suspend fun Tasks.requestDeleteCategory(model: TasksViewModel, id: String, listId: String) {
  val count = categoryTaskCount(id)
  // With nothing to move, deletion skips the dialog; otherwise clearing the inline rename leaves only
  // the delete dialog pending.
  if (count == 0) {
    deleteCategory(id)
    // Undo carries listId so the category can be restored.
    model.raise(SnackbarMessage.Undoable("Category deleted", UndoAction.RestoreCategory(listId, id)))
  } else model._state.value =
    model._state.value.copy(renamingCategory = null, pendingCategoryDelete = CategoryDelete(listId, id, count))
}
