package dev.tasks.app.ui

import dev.tasks.app.data.Tasks
import uniffi.tasks_core.CoreException

/**
 * Rename a category; a rejected title changes nothing.
 */
internal suspend fun Tasks.renameCategoryIfValid(id: String, clean: String) {
  try {
    // Only InvalidTitle is swallowed; other CoreException subtypes still reach the caller.
    renameCategory(id, clean)
  } catch (e: CoreException.InvalidTitle) {
    // Invalid titles are ignored silently.
  }
}
