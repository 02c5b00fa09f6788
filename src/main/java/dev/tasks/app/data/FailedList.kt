package dev.tasks.app.data

/**
 * Carries only the id and the reason, nothing of the list itself.
 */
data class FailedList(
  val id: String,
  /** Why the list failed to open. */
  val reason: String,
)
