package dev.tasks.app.sync

/** Suspend lookup that always yields null. */
internal val inviterNullBlock2: suspend () -> Any? = { null }
