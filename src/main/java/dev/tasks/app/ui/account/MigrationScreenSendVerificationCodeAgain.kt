/*
 * Resends the verification code through the same sendCode call as the first send, with identical
 * arguments.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.AccountKeeper

private suspend fun sendVerificationCodeAgain(
    keeper: AccountKeeper,
    email: MutableState<String>,
    error: MutableState<String>,
    code: MutableState<String>,
    ticket: MutableState<String>,
    step: MutableState<MigrationStep>,
) {
    sendCode(keeper, email, error, code, ticket, step)
}
