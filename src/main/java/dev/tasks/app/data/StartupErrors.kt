package dev.tasks.app.data

import uniffi.tasks_core.CoreException

/**
 * The throwable reported when no list could be opened this run, from the reason the lists were not opened.
 *
 * "locked" maps to [CoreException.Locked], an unreadable saved state to [CoreException.Corrupt]. Any other reason
 * surfaces the reason itself, so nothing is silently dropped.
 */
fun unopenedListError(reason: String?): Throwable = when {
    // Exact match only, so "locked" with any extra text falls through.
    reason == "locked" -> CoreException.Locked()
    // Prefix match, so the full reason, including any detail after the prefix, is kept in Corrupt.
    reason != null && reason.startsWith("saved state is unreadable") -> CoreException.Corrupt(reason)
    else -> IllegalStateException(reason ?: "no list could be opened")
}
