/*
 * Sends a verification code by forwarding the keeper and all five state holders to sendCode in the
 * same order.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.AccountKeeper

private suspend fun sendVerificationCode(
    keeper: AccountKeeper,
    email: MutableState<String>,
    error: MutableState<String>,
    code: MutableState<String>,
    ticket: MutableState<String>,
    step: MutableState<MigrationStep>,
) {
    sendCode(keeper, email, error, code, ticket, step)
}
