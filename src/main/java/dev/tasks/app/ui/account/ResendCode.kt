/*
 * Gets a new code sent by email. The deletion-flow version hands its states to a sendCode overload
 * that takes the deletion control. The sign-up path asks the keeper for a code. When that works,
 * it clears the old code and ticket and moves to the code step.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.AccountKeeper

internal suspend fun resendCode(
	control: DeleteAccountControl,
	email: MutableState<String>,
	code: MutableState<String>,
	step: MutableState<DeleteStep>,
	error: MutableState<String>,
) {
	sendCode(control, email, code, step, error)
}

private suspend fun resendCode(keeper: AccountKeeper, emailState: MutableState<String>, codeState: MutableState<String>,
    ticketState: MutableState<String>, stepState: MutableState<SignUpStep>, errorState: MutableState<String>) {
    sendCode(keeper, emailState, codeState, ticketState, stepState, errorState)
}

/** Asks the relay to email a sign-up code, landing on the code step once sent. */
private suspend fun sendCode(keeper: AccountKeeper, emailState: MutableState<String>, codeState: MutableState<String>,
    ticketState: MutableState<String>, stepState: MutableState<SignUpStep>, errorState: MutableState<String>) {
    // If the request fails, only the error text changes and the step stays where it was, so the
    // user can try again from the same place.
    if (keeper.requestCode(emailState.value)) {
        // Clearing the typed code and ticket means nothing from an earlier code is left in the
        // fields on the code step.
        codeState.value = ""
        ticketState.value = ""
        stepState.value = SignUpStep.CODE
    } else {
        errorState.value = "Couldn't reach the relay. Try again."
    }
}
