package dev.tasks.app.ui

import dev.tasks.app.data.Tasks

/**
 * Assign (or clear with `null`) a task's claimer via [Tasks.swapTaskAssignee].
 * A missing task is a no-op.
 */
internal suspend fun changeAssigneeAction(
    tasks: Tasks,
    model: TasksViewModel,
    id: String,
    memberId: String?,
    listId: String,
) {
    tasks.task(id) ?: return
    // Snapshot the assignee for an accurate undo label before changing it.
    val info = memberId?.let { target -> tasks.members().firstOrNull { it.memberId == target } }
    // The swap returns the prior assignee, which the undo restores.
    val previous = tasks.swapTaskAssignee(id, memberId)
    // Nothing changed when the previous assignee already was the target, so no undo is offered.
    if (previous == memberId) return
    model.raise(SnackbarMessage.Undoable(assignedText(info), UndoAction.SetAssignee(listId, id, memberId, previous)))
}
