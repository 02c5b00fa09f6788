/*
 * Sends the chosen next owners, password, email and code to the deletion control, then turns each
 * StartResult into sheet state. Success moves to RUNNING, and a wrong password returns to CONFIRM.
 * Other failures set an error and leave the step as it is, except an expired code, which also
 * sends a new one.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import uniffi.tasks_core.DeletionPick

internal suspend fun startDeletion(
	control: DeleteAccountControl,
	chosen: MutableState<List<DeletionPick>>,
	password: MutableState<String>,
	email: MutableState<String>,
	code: MutableState<String>,
	step: MutableState<DeleteStep>,
	error: MutableState<String>,
) {
	when (control.start(chosen.value, password.value, email.value, code.value)) {
		dev.tasks.app.sync.StartResult.Started -> {
			control.keepGoing()
			step.value = DeleteStep.RUNNING
		}
		dev.tasks.app.sync.StartResult.WrongPassword -> {
			// The password is cleared before returning to CONFIRM, the step where it is typed.
			password.value = ""
			step.value = DeleteStep.CONFIRM
			error.value = "That password isn't right."
		}
		dev.tasks.app.sync.StartResult.WrongCode ->
			error.value = "That code didn't work. Check it, or send a new one."
		dev.tasks.app.sync.StartResult.TooMany ->
			error.value = "Too many tries. Wait a minute and try again."
		dev.tasks.app.sync.StartResult.Offline ->
			error.value = "Couldn't reach the relay. Try again."
		dev.tasks.app.sync.StartResult.NeedNewCode -> {
			// The code has expired: send a fresh one.
			sendCode(control, email, code, step, error)
			// The error is set after sendCode returns, so it replaces any message sendCode wrote.
			error.value = "That code has expired. Send a new one."
		}
	}
}
