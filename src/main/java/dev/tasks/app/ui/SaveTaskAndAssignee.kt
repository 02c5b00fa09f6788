package dev.tasks.app.ui

import dev.tasks.app.data.Tasks
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.TaskEdit

// Title/notes and the assignee are stored by separate core calls, so saving writes the
// task first and only then the assignee. `false` means the title was rejected.
internal suspend fun Tasks.saveTaskAndAssignee(id: String, clean: TaskEdit, assignee: AssigneePick?): Boolean {
    // A rejected title returns before the assignee call, so nothing at all is written. Any other
    // core error propagates to the caller.
    try {
        updateTask(id, clean)
    } catch (e: CoreException.InvalidTitle) {
        return false
    }
    // No pick means the assignee is left as it is, and the save still counts as successful.
    if (assignee == null) return true
    return try {
        setTaskAssignee(id, assignee.memberId)
        true
    } catch (e: CoreException.InvalidTitle) {
        false
    }
}
