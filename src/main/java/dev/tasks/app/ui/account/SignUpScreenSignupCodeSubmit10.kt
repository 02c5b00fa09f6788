package dev.tasks.app.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.Permission

internal class SignUpScreenSignupCodeSubmit10(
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
		// Surrounding whitespace is dropped, so " AB12 " becomes "AB12". An empty field is not
		// rejected here and yields Permission.Code("").
		val permission: Permission = Permission.Code(signupCodeOf(signupCodeDelegate).trim().toString())
		// Read again with the same trimming, so the permission and the code passed alongside it
		// carry the same text.
		val s = signupCodeOf(signupCodeDelegate).trim().toString()
		signUpScreenCreate(keeper, onCodeAccepted, inviteJoin, ticketDelegate, stepDelegate, emailDelegate, passwordDelegate, doneDelegate, errorDelegate, joinTriedDelegate, codeDelegate, permission, s)
	}
}
