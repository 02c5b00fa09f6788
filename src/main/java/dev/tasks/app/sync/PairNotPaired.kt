/*
 * Always returns false; a suspend function that does no other work.
 */
package dev.tasks.app.sync

internal suspend fun pairNotPaired(): Boolean = false
