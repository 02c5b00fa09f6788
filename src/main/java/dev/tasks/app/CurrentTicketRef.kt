/*
 * Forwards an email and code to the keeper's currentTicket call, returning its TicketResult with
 * no catching.
 */
package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.TicketResult

/** Email-change lambda: drives [AccountKeeper]. */
internal class CurrentTicketRef(private val receiver: AccountKeeper) {
    suspend operator fun invoke(email: String, code: String): TicketResult =
        receiver.currentTicket(email, code)
}
