package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.AccountKeeper

internal class SignUpScreenSendCodeAction(private val keeper: AccountKeeper, private val emailDelegate: MutableState<String>, private val codeDelegate: MutableState<String>, private val ticketDelegate: MutableState<String>, private val stepDelegate: MutableState<SignUpStep>, private val errorDelegate: MutableState<String>) : suspend () -> Unit {
	/**
	 * No password or busy state is passed in, so this action cannot reach them through its
	 * arguments.
	 */
	override suspend operator fun invoke() {
		signUpScreenSendCode(keeper, emailDelegate, codeDelegate, ticketDelegate, stepDelegate, errorDelegate)
	}
}
