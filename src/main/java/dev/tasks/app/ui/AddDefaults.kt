package dev.tasks.app.ui

import uniffi.tasks_core.CategoryInfo
import uniffi.tasks_core.MemberInfo

/** Pre-fill for the add dialog. */
data class AddDefaults(
    val categories: List<CategoryInfo>,
    val due: String,
    val members: List<MemberInfo> = emptyList(),
)
