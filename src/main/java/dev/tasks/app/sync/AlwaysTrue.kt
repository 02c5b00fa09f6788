package dev.tasks.app.sync

/** Default gate: always returns true. */
internal val AlwaysTrue: suspend () -> Boolean = { true }
