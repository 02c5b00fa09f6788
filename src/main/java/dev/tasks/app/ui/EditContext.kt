package dev.tasks.app.ui

import uniffi.tasks_core.CategoryInfo
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.TaskDetail

/** Everything the edit dialog needs: the loaded task plus its options. */
data class EditContext(
    val detail: TaskDetail,
    val categories: List<CategoryInfo>,
    val members: List<MemberInfo> = emptyList(),
    val attachSync: Boolean = true,
)
