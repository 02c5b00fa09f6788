package dev.tasks.app.sync

/** Suspend block that does nothing. */
internal val inviterUnitBlock: suspend () -> Unit = {}
