package dev.tasks.app.ui

import dev.tasks.app.data.Tasks
import uniffi.tasks_core.CoreException

/**
 * Load a task's detail and open the edit sheet. A failed load raises the load-failure snackbar; an
 * absent task is a silent no-op.
 */
internal suspend fun TasksViewModel.openEditSheet(tasks: Tasks, id: String, listId: String) {
  val context =
    try {
      // The `?: return` exits the whole function before categories or members load, so no sheet
      // and no snackbar.
      EditContext(tasks.task(id) ?: return, tasks.categories(), tasks.members(), canAttach(listId))
    } catch (e: CoreException) {
      raise(SnackbarMessage.Error("Couldn't load that"))
      return
    }
  // State changes only after every load succeeded.
  _state.value =
    _state.value.copy(editContext = context, sheet = OpenSheet.Edit(listId, id))
}
