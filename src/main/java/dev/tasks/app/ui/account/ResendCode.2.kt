package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.AccountKeeper

private suspend fun resendCode(keeper: AccountKeeper, emailState: MutableState<String>, codeState: MutableState<String>,
    ticketState: MutableState<String>, stepState: MutableState<SignUpStep>, errorState: MutableState<String>) {
    // Resending runs sendCode again with the same state, so both paths behave alike.
    sendCode(keeper, emailState, codeState, ticketState, stepState, errorState)
}
