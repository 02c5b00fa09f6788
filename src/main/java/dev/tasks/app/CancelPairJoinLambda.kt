/*
 * Cancels an in-progress pair join and ignores any ordinary failure of that cancel.
 */
package dev.tasks.app

import dev.tasks.app.sync.DevicePairJoiner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class CancelPairJoinLambda(private val joiner: DevicePairJoiner) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            joiner.cancel()
        } catch (e: CancellationException) {
            // Rethrown so the caller's coroutine cancellation is not swallowed by the catch-all
            // below.
            throw e
        } catch (e: Exception) {
        }
    }
}
