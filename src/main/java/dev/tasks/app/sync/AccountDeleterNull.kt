/*
 * Ignores its key argument and always returns null, never a string.
 */
package dev.tasks.app.sync

private suspend fun accountDeleterNull(key: String): String? = null
