package dev.tasks.app.sync

/** A step that failed for good: retrying cannot help. */
class PermanentStep(message: String) : Exception(message)
