/*
 * Runs migrate using the signup code the user typed, after trimming it. The same text serves as
 * both the Permission.Code and the new signup code, and the other holders are passed through
 * unchanged.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.Permission

private suspend fun migrateWithSignupCode(
    keeper: AccountKeeper,
    onCodeAccepted: suspend (String) -> Unit,
    ticket: MutableState<String>,
    step: MutableState<MigrationStep>,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    code: MutableState<String>,
    signupCode: MutableState<String>,
) {
    migrate(
        keeper = keeper,
        onCodeAccepted = onCodeAccepted,
        ticket = ticket,
        step = step,
        email = email,
        password = password,
        error = error,
        code = code,
        permission = Permission.Code(signupCode.value.trim()),
        newSignupCode = signupCode.value.trim(),
    )
}
