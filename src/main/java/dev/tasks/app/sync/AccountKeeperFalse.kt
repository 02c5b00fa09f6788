package dev.tasks.app.sync

/** Always false. */
private suspend fun alwaysFalse() = false
