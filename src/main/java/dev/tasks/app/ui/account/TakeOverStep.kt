/*
 * Tries takeOver with the typed password and reacts to each result: it continues and shows the
 * running step, reports a wrong password, or closes.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

import dev.tasks.app.sync.TakeOverResult

internal suspend fun DeleteAccountControl.takeOverStep(
    password: MutableState<String>,
    step: MutableState<DeleteStep>,
    error: MutableState<String>,
    onClose: () -> Unit,
) {
    when (takeOver(password.value)) {
        TakeOverResult.Done -> {
            // keepGoing finishes before step changes to RUNNING.
            keepGoing()
            step.value = DeleteStep.RUNNING
        }
        TakeOverResult.WrongPassword -> error.value = "That password isn't right."
        // Gone closes without changing step or error.
        TakeOverResult.Gone -> onClose()
    }
}
