/*
 * A suspending function that always yields an empty list of strings.
 */
package dev.tasks.app.sync

private suspend fun accountDeleterEmptyList(): List<String> = emptyList()
