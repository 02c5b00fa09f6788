package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

internal suspend fun resendCode(
	control: DeleteAccountControl,
	email: MutableState<String>,
	code: MutableState<String>,
	step: MutableState<DeleteStep>,
	error: MutableState<String>,
) {
	// A resend goes through the same path as the first send.
	sendCode(control, email, code, step, error)
}
