package dev.tasks.app.ui

import uniffi.tasks_core.TaskEdit

// Pending edits are saved first; if that fails nothing else happens. Otherwise the task's
// edit sheet closes and the task is expanded and focused so its subtasks show.
internal suspend fun TasksViewModel.startSubtask(
    changed: Boolean,
    listId: String,
    id: String,
    edit: TaskEdit,
    assignee: AssigneePick?,
) {
    // Unchanged edits skip the save, so a failed save can only block this when there was something
    // to write.
    if (changed && !save(listId, id, edit, assignee)) return
    // Only this task's own edit sheet is closed. Any other open sheet stays open.
    if (_state.value.sheet == OpenSheet.Edit(listId, id)) closeSheet()
    val dest = InList(listId, id)
    _state.value =
        _state.value.copy(expanded = _state.value.expanded + dest, subtaskInput = dest)
}
