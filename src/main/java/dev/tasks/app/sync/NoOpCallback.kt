package dev.tasks.app.sync

/** Default no-op callback. */
internal val NoOpCallback: suspend () -> Unit = {}
