package dev.tasks.app.sync

/** Default no-op action. */
internal val NoOpAction: suspend () -> Unit = {}
