/*
 * Each function here hands its page states to the same-named migration step as reader and writer
 * lambdas, so every step runs once on the page's own logic. Reads go through getters such as {
 * email.value }, and results come back through setters that write into the states. A null error or
 * ticket is stored as an empty string, so these states never hold null.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.Permission

/*
 * The migration steps for callers that hold the page's fields as states; an empty ticket stands
 * for none. Each runs the page's own step.
 */

internal suspend fun sendCode(
    keeper: AccountKeeper,
    email: MutableState<String>,
    error: MutableState<String>,
    code: MutableState<String>,
    ticket: MutableState<String>,
    step: MutableState<MigrationStep>,
) = sendCode(keeper, { email.value }, { error.value = it.orEmpty() }, { code.value = it }, { ticket.value = it.orEmpty() }) {
    // The trailing lambda receives the step the send moves to, and the page changes screens by
    // writing it into step.
    step.value = it
}

/**
 * takeTicket reads both the email and the typed code. A ticket that comes back null is stored as
 * empty, and migrate later reads that empty value back as null.
 */
internal suspend fun takeTicket(
    keeper: AccountKeeper,
    email: MutableState<String>,
    code: MutableState<String>,
    error: MutableState<String>,
    ticket: MutableState<String>,
    step: MutableState<MigrationStep>,
) = takeTicket(keeper, { email.value }, { code.value }, { error.value = it.orEmpty() }, { ticket.value = it.orEmpty() }) {
    step.value = it
}

/**
 * The ticket goes in as a reader that turns an empty value back into null, which undoes what the
 * writer does, so the empty-means-none rule holds in both directions. permission and newSignupCode
 * pass through unchanged.
 */
internal suspend fun migrate(
    keeper: AccountKeeper,
    onCodeAccepted: suspend (String) -> Unit,
    ticket: MutableState<String>,
    step: MutableState<MigrationStep>,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    code: MutableState<String>,
    permission: Permission,
    newSignupCode: String?,
) = migrate(
    keeper,
    onCodeAccepted,
    { ticket.value.ifEmpty { null } },
    { step.value = it },
    { email.value },
    { password.value },
    { error.value = it.orEmpty() },
    { ticket.value = it.orEmpty() },
    { code.value = it },
    permission,
    newSignupCode,
)
