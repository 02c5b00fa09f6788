package dev.tasks.app.ui.list

import java.time.LocalDate
import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.MemberInfo

/**
 * Per-row callbacks of the task list, grouped into one holder.
 */
class RowHandlers(
    val toggleGroup: (String) -> Unit,
    val open: (String) -> Unit,
    val toggleComplete: (String) -> Unit,
    val delete: (String) -> Unit,
    val openSubtaskInput: (String) -> Unit,
    val addSubtask: suspend (String, String) -> Boolean,
    val closeSubtaskInput: (String) -> Unit,
    // Swipe actions: change the due date, reassign, and the data sources for
    // the assignee picker and the current date.
    val changeDue: (uid: String, dueDate: String) -> Unit = { _, _ -> },
    val changeAssignee: (uid: String, assignee: String?) -> Unit = { _, _ -> },
    val members: suspend () -> List<MemberInfo> = { emptyList() },
    val today: () -> LocalDate = { LocalDate.now() },
    // Attachments of a task.
    val attachments: suspend (String) -> List<AttachmentInfo> = { emptyList() },
    val listId: String = "",
)
