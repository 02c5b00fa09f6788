/*
 * Requests a code for the given account through the account keeper.
 */
package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper

private class RequestCodeFunction(private val keeper: AccountKeeper) {
    suspend operator fun invoke(account: String): Boolean = keeper.requestCode(account)
}
