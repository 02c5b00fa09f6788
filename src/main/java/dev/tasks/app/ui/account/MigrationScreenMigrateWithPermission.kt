/*
 * Obtains a Permission from the supplied suspending provider, then passes it to migrate along with
 * the keeper, callback and every shared state holder, with no new signup code.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.Permission

private suspend fun migrateWithPermission(
    keeper: AccountKeeper,
    onCodeAccepted: suspend (String) -> Unit,
    ticket: MutableState<String>,
    step: MutableState<MigrationStep>,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    code: MutableState<String>,
    permission: suspend () -> Permission,
) {
    // permission() suspends and finishes before migrate is entered, so anything it throws leaves
    // migrate unrun.
    migrate(
        keeper = keeper,
        onCodeAccepted = onCodeAccepted,
        ticket = ticket,
        step = step,
        email = email,
        password = password,
        error = error,
        code = code,
        permission = permission(),
        newSignupCode = null,
    )
}
