/*
 * Forwards an email and code to the keeper's credentialsTicket call and returns its TicketResult
 * unchanged.
 */
package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.TicketResult

/** Email-change lambda: drives [AccountKeeper]. */
internal class CredentialsTicketRef(private val receiver: AccountKeeper) {
    suspend operator fun invoke(email: String, code: String): TicketResult =
        receiver.credentialsTicket(email, code)
}
