/*
 * Requests a migration ticket by forwarding the keeper and the email, code, error, ticket and step
 * holders to takeTicket unchanged.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.AccountKeeper

private suspend fun requestTicket(
    keeper: AccountKeeper,
    email: MutableState<String>,
    code: MutableState<String>,
    error: MutableState<String>,
    ticket: MutableState<String>,
    step: MutableState<MigrationStep>,
) {
    takeTicket(keeper, email, code, error, ticket, step)
}
