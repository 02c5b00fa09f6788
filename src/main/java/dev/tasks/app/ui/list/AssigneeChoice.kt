package dev.tasks.app.ui.list

/**
 * One selectable assignee entry: its label, the member it selects (if any), whether it is the
 * currently chosen assignee, whether it can be picked right now, and its tag.
 */
data class AssigneeChoice(
    val label: String,
    val memberId: String?,
    val checked: Boolean,
    val enabled: Boolean,
    val tag: String,
)
