/*
 * Hands the new email to the keeper and returns its change-email result unchanged for the caller
 * to handle.
 */
package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.ChangeEmailResult

/** Request a credentials code for [newEmail]. */
private class RequestCredentialsCodeRef(
    private val keeper: AccountKeeper,
) {
    suspend operator fun invoke(newEmail: String): ChangeEmailResult = keeper.requestCredentialsCode(newEmail)
}
