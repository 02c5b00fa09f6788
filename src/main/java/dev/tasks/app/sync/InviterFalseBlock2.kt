package dev.tasks.app.sync

/** Suspend check that always yields false. */
internal val inviterFalseBlock2: suspend () -> Boolean = { false }
