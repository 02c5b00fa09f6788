package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.SecureResult
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.TicketResult
import dev.tasks.app.ui.account.CodeOutcome
import dev.tasks.app.ui.account.outcome

/** Exchange [code] for a ticket for [newEmail], then finish securing with it. Returns the outcome;
 *  on [CodeOutcome.Done] the hub is told the vault changed. */
internal class CredentialsCodeAction(
    private val keeper: AccountKeeper,
    private val hub: SyncHub,
) {
    suspend operator fun invoke(
        newEmail: String, code: String,
    ): CodeOutcome? {
        val ticket = keeper.credentialsTicket(newEmail, code)
        // A result other than a ticket ends here; if it maps to no outcome, Offline is returned.
        if (ticket !is TicketResult.Ticket) return ticket.outcome() ?: CodeOutcome.Offline
        val secured: SecureResult = keeper.finishSecuring(ticket.ticket)
        // Only Done notifies the hub; null may still be returned.
        return secured.outcome().also { if (it == CodeOutcome.Done) hub.vaultChanged() }
    }
}
