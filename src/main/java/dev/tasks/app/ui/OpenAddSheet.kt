package dev.tasks.app.ui

import dev.tasks.app.data.Tasks
import uniffi.tasks_core.CoreException

/**
 * Open the quick-add sheet, preloading the defaults (categories, due date for today, members).
 * A failed load raises the load-failure snackbar.
 */
internal suspend fun TasksViewModel.openAddSheet(tasks: Tasks, listId: String, categoryId: String?) {
  val defaults =
    try {
      // All three loads sit inside the try, so any CoreException leaves the state unchanged and
      // the sheet closed.
      AddDefaults(tasks.categories(), dueFor(tasks, _state.value.today.toString()), tasks.members())
    } catch (e: CoreException) {
      raise(SnackbarMessage.Error("Couldn't load that"))
      return
    }
  // The sheet opens only once every load succeeded.
  _state.value =
    _state.value.copy(addDefaults = defaults, sheet = OpenSheet.Add(listId, categoryId))
}
