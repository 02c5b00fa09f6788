package dev.tasks.app.ui

import dev.tasks.app.data.Tasks
import uniffi.tasks_core.CoreException

/**
 * Add a new task under an existing task: the subtask takes the category of the
 * section holding the parent row (or else the parent's own category) and the
 * due value [TasksViewModel.dueFor] gives for today.
 *
 * Returns `false` when the title is rejected, `true` otherwise.
 */
internal suspend fun addSubtaskAction(
    tasks: Tasks,
    model: TasksViewModel,
    listId: String,
    groupId: String,
    clean: String,
): Boolean {
    // The parent row's section category wins; the stored parent task is read only when no shown
    // section holds it, and a missing parent throws NotFound uncaught.
    val parent =
        model.state.value.shown(listId)?.sections?.let { sections ->
            sections.firstOrNull { section -> section.rows.any { it.id == groupId } }?.category
        }?.id
            ?: (tasks.task(groupId) ?: throw CoreException.NotFound()).categoryId
    val today = model.state.value.today.toString()
    return try {
        tasks.addTask(clean, parent, model.dueFor(tasks, today), groupId, today)
        true
    } catch (_: CoreException.InvalidTitle) {
        false
    } catch (_: CoreException.Io) {
        // A save failure is reported here and returns true, so the caller won't treat the title as
        // rejected.
        model.raise(SnackbarMessage.Error("Couldn't save changes"))
        true
    }
}
