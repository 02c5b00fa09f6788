/*
 * Adds a task and then, as a separate step, sets its assignee. A rejected assignee leaves the task
 * unassigned, shows an error and refreshes the member choices in the add sheet. The call still
 * returns true.
 */
package dev.tasks.app.ui

import dev.tasks.app.data.Tasks
import kotlinx.coroutines.flow.update
import uniffi.tasks_core.CoreException

internal class AddTaskAction(
    private val clean: String,
    private val categoryId: String?,
    private val due: String?,
    private val model: TasksViewModel,
    private val assigneeId: String?,
) {
    suspend operator fun invoke(tasks: Tasks): Boolean {
        try {
            // The task is created before any assignee is applied, so a later assignee failure
            // never undoes it.
            val id = tasks.addTask(clean, categoryId, due, null, model._state.value.today.toString())
            assigneeId?.let { assignee ->
                try {
                    tasks.setTaskAssignee(id, assignee)
                } catch (e: CoreException.NotAllowed) {
                    // The assignee was rejected: refresh the member list offered in the add sheet.
                    model.raise(SnackbarMessage.Error("Couldn't save changes"))
                    val members = tasks.members()
                    // Only the members change; if addDefaults is null it stays null.
                    model._state.update { it.copy(addDefaults = it.addDefaults?.copy(members = members)) }
                }
            }
            return true
        } catch (e: CoreException.InvalidTitle) {
            return false
        } catch (e: CoreException.Io) {
            model.raise(SnackbarMessage.Error("Couldn't save changes"))
            // Unlike an invalid title, a storage failure returns true after the error is shown.
            return true
        }
    }
}
