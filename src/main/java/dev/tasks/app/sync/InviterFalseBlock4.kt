package dev.tasks.app.sync

/** Suspend check that always yields false. */
internal val inviterFalseBlock4: suspend () -> Boolean = { false }
