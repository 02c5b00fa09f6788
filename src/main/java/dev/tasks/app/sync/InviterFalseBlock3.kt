package dev.tasks.app.sync

/** Suspend check that always yields false. */
internal val inviterFalseBlock3: suspend () -> Boolean = { false }
