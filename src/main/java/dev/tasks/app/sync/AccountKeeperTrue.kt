package dev.tasks.app.sync

/** Always true. */
private suspend fun alwaysTrue() = true
