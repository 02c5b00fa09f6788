package dev.tasks.app

import androidx.compose.runtime.MutableIntState

import dev.tasks.app.sync.Unpairer

import java.util.concurrent.CancellationException

/**
 * Starts [unpairer] for [id], then bumps [uiRuns] whether or not the start succeeded.
 */
internal suspend fun startUnpairer(
    unpairer: Unpairer,
    id: String,
    uiRuns: MutableIntState,
) {
    try {
        unpairer.start(id)
    } catch (e: CancellationException) {
        // Cancellation must escape; every other start failure is swallowed, so callers never see
        // it.
        throw e
    } catch (_: Exception) {
    }
    uiRuns.intValue = uiRuns.intValue + 1
}
