package dev.tasks.app.ui.settings

// Runs the change action and hands back its outcome.
suspend fun runChange(change: suspend () -> Result<Unit>): Result<Unit> = change()
