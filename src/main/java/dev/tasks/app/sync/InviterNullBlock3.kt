package dev.tasks.app.sync

/** Suspend lookup that always yields null. */
internal val inviterNullBlock3: suspend () -> Any? = { null }
