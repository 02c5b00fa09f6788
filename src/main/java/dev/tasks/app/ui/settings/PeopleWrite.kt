package dev.tasks.app.ui.settings

import java.util.concurrent.CancellationException

/**
 * Run a member-management mutation, apply the caller's local change, then refresh the members.
 * Any failure is surfaced via the returned [Result] so the caller can show it inline.
 * Cancellation still propagates.
 */
suspend fun listWrite(
    block: suspend () -> Unit,
    localChange: () -> Unit,
    onMembersChanged: suspend () -> Unit,
): Result<Unit> =
    try {
        // The local change runs only after block succeeds, and the refresh only after that. If the
        // refresh throws, the local change stays applied but the result is still a failure.
        block()
        localChange()
        onMembersChanged()
        Result.success(Unit)
    } catch (e: CancellationException) {
        // Rethrown so the coroutine still cancels instead of reporting cancellation as a failed
        // write.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
