package dev.tasks.app.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.Permission

/**
 * Waits for the permission answer, then passes it to create unchecked, so a refusal still reaches
 * create, with null as the last argument.
 */
private suspend fun runSignUp(permission: suspend () -> Permission, keeper: AccountKeeper,
    onCodeAccepted: suspend (String) -> Unit, inviteJoin: @Composable (onRequirePassword: () -> Unit,
        onJoined: () -> Unit) -> Unit, ticketState: MutableState<String>, stepState: MutableState<SignUpStep>,
    emailState: MutableState<String>, passwordState: MutableState<String>, doneState: State<() -> Unit>,
    errorState: MutableState<String>, joinTriedState: MutableState<Boolean>, codeState: MutableState<String>) {
    val granted: Permission = permission()
    create(
        keeper, onCodeAccepted, inviteJoin, ticketState, stepState, emailState, passwordState, doneState,
        errorState, joinTriedState, codeState, granted, null
    )
}
