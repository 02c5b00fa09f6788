package dev.tasks.app.sync

/** Suspend lookup that always yields null. */
internal val inviterNullBlock1: suspend () -> Any? = { null }
