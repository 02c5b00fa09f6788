package dev.tasks.app

import androidx.compose.runtime.MutableIntState

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.Removers

import java.util.concurrent.CancellationException

/**
 * Runs one pass of [list]'s remover, then bumps [reads] whether or not the pass succeeded.
 */
internal suspend fun passListRemover(
    removers: Removers,
    list: OpenList,
    reads: MutableIntState,
) {
    try {
        // forList sits inside the try, so a failing lookup is ignored like a failed pass.
        removers.forList(list).pass()
    } catch (e: CancellationException) {
        // Cancellation is rethrown.
        throw e
    } catch (_: Exception) {
        // Best-effort: a failed pass is ignored; cancellation still propagates.
    }
    reads.intValue = reads.intValue + 1
}
