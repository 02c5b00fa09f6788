package dev.tasks.app.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.Permission

/**
 * Submit action for when the permission comes from the supplied function rather than from a typed
 * signup code.
 */
internal class SignUpScreenPermissionSubmit(
	private val permission: suspend () -> Permission,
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
		// Resolved before creation starts; if it throws, signUpScreenCreate is not called. Null is
		// passed last because no signup code was typed.
		val permission = permission.invoke()
		signUpScreenCreate(keeper, onCodeAccepted, inviteJoin, ticketDelegate, stepDelegate, emailDelegate, passwordDelegate, doneDelegate, errorDelegate, joinTriedDelegate, codeDelegate, permission, null)
	}
}
