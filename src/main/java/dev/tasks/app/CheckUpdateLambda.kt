package dev.tasks.app

import androidx.compose.runtime.MutableState

import dev.tasks.app.update.LatestVersion
import dev.tasks.app.update.UpdateCheck
import dev.tasks.app.update.UpdateResult

/**
 * The About screen "check now": stores the result for the About screen and
 * passes it on to [MainActivity.noteUpdate].
 */
internal class CheckUpdateLambda(
    private val updater: UpdateCheck,
    private val aboutResultState: MutableState<UpdateResult?>,
    private val offeredState: MutableState<LatestVersion?>,
) {
    suspend operator fun invoke() {
        // A forced check; noteUpdate below is given the same flag.
        val result = updater.check(force = true)
        // Stored first, so the About screen shows the result even if noteUpdate throws.
        MainActivity.setAboutResult(aboutResultState, result)
        MainActivity.noteUpdate(updater, offeredState, result, fresh = true)
    }
}
