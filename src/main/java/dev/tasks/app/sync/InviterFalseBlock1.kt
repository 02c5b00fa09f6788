package dev.tasks.app.sync

/** Suspend check that always yields false. */
internal val inviterFalseBlock1: suspend () -> Boolean = { false }
