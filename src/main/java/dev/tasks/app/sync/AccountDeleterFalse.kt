/*
 * Ignores its key argument and always returns false to the caller.
 */
package dev.tasks.app.sync

private suspend fun accountDeleterFalse(key: String): Boolean = false
