/*
 * Suspends the coroutine for millis milliseconds without blocking its thread.
 */
package dev.tasks.app.sync

import kotlinx.coroutines.delay

private suspend fun accountDeleterDelay(millis: Long) = delay(millis)
