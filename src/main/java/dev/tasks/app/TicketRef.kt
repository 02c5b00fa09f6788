/*
 * Forwards an email and code to the keeper's ticket call; any exception reaches the caller.
 */
package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.TicketResult

/** Email-change lambda: drives [AccountKeeper]. */
internal class TicketRef(private val receiver: AccountKeeper) {
    suspend operator fun invoke(email: String, code: String): TicketResult =
        receiver.ticket(email, code)
}
