package dev.tasks.app.ui

import dev.tasks.app.data.Tasks
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Detach an attachment, stamped with the current time truncated to seconds.
 */
internal suspend fun Tasks.removeAttachment(taskId: String, attachmentId: String) {
  // Produces an ISO-8601 instant ending in whole seconds and Z, with no fractional part.
  removeAttachment(taskId, attachmentId, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
}
