package dev.tasks.app.sync

/** Suspend lookup that always yields null. */
internal val inviterNullBlock4: suspend () -> Any? = { null }
