package dev.tasks.app

import androidx.compose.runtime.MutableIntState

import dev.tasks.app.sync.Remover

import java.util.concurrent.CancellationException

/**
 * Runs one removal pass on [remover], then bumps [reads] so readers of it re-derive.
 */
internal suspend fun passRemoval(
    remover: Remover,
    reads: MutableIntState,
) {
    try {
        remover.pass()
    } catch (e: CancellationException) {
        // Rethrown before the generic catch so a cancelled coroutine stops instead of being
        // swallowed.
        throw e
    } catch (_: Exception) {
        // Best-effort: a failed pass is ignored; cancellation still propagates.
    }
    // Runs after success and failure alike.
    reads.intValue = reads.intValue + 1
}
