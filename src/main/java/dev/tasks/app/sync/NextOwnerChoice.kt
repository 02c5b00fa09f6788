package dev.tasks.app.sync

import uniffi.tasks_core.MemberInfo

/** The members a list's next owner can be picked from. */
data class NextOwnerChoice(
    val listId: String,
    val listName: String,
    val candidates: List<MemberInfo>,
)
