/*
 * Runs the given leave action once and returns its Result unchanged.
 */
package dev.tasks.app.ui.settings

suspend fun runLeave(leave: suspend () -> Result<Unit>): Result<Unit> = leave()
