package dev.tasks.app.ui

import uniffi.tasks_core.MemberInfo

private const val LoadFailed = "Couldn't load that"
private const val SaveFailed = "Couldn't save changes"

// The wording shown on the assignee field, so you can tell from the field alone whether
// the task is with you, with someone else, or with no one. A missing name reads as plain
// "Assigned".
fun assignedText(member: MemberInfo?): String =
    when {
        // A null member means the task has no assignee.
        member == null -> "Assigned to anyone"
        // `isYou` is checked before the name, so your own tasks never show your name.
        member.isYou -> "Assigned to you"
        member.name != null -> "Assigned to ${member.name}"
        else -> "Assigned"
    }
