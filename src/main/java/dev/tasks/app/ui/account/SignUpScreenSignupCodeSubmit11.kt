package dev.tasks.app.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.Permission

internal class SignUpScreenSignupCodeSubmit11(
	private val signupCodeDelegate: MutableState<String>,
	private val keeper: AccountKeeper,
	private val onCodeAccepted: suspend (String) -> Unit,
	private val inviteJoin: @Composable (() -> Unit, () -> Unit) -> Unit,
	private val ticketDelegate: MutableState<String>,
	private val stepDelegate: MutableState<SignUpStep>,
	private val emailDelegate: MutableState<String>,
	private val passwordDelegate: MutableState<String>,
	private val doneDelegate: State<() -> Unit>,
	private val errorDelegate: MutableState<String>,
	private val joinTriedDelegate: MutableState<Boolean>,
	private val codeDelegate: MutableState<String>,
) : suspend () -> Unit {
	override suspend operator fun invoke() {
		// Trims the typed signup code before wrapping it, so "  X9 " gives Code("X9"). Blank input
		// still goes through as an empty code.
		val permission: Permission = Permission.Code(signupCodeOf(signupCodeDelegate).trim().toString())
		// The second read gets identical trimming, so both create arguments hold the same string.
		val s = signupCodeOf(signupCodeDelegate).trim().toString()
		signUpScreenCreate(keeper, onCodeAccepted, inviteJoin, ticketDelegate, stepDelegate, emailDelegate, passwordDelegate, doneDelegate, errorDelegate, joinTriedDelegate, codeDelegate, permission, s)
	}
}
