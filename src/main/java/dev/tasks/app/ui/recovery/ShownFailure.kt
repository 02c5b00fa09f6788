package dev.tasks.app.ui.recovery

/**
 * A failure whose message is meant to be shown to the person as it is.
 */
class ShownFailure(message: String) : Exception(message)
