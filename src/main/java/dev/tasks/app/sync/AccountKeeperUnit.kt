package dev.tasks.app.sync

/** Does nothing. */
private suspend fun doNothing() { }
