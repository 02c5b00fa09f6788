package dev.tasks.app.ui

/** One assignee pick: [memberId], which may be null. */
data class AssigneePick(val memberId: String?)
