package dev.tasks.app.sync

/** Default no-op handler. */
internal val NoOpHandler: suspend () -> Unit = {}
