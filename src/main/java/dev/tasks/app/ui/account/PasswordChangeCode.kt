package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.TicketResult

/**
 * Trades [password] and [code] for a credentials ticket, kept in [ticket]; any other result is
 * mapped to a [CodeOutcome], falling back to [CodeOutcome.Offline].
 */
private suspend fun passwordChangeCode(
    ui: AccountUi,
    ticket: MutableState<String>,
    password: String,
    code: String,
): CodeOutcome = when (val minted = ui.credentialsTicket(password, code)) {
    is TicketResult.Ticket -> {
        // Store the ticket before reporting Done, so the caller can read it once the result
        // arrives.
        ticket.value = minted.ticket
        CodeOutcome.Done
    }
    else -> outcome(minted) ?: CodeOutcome.Offline
}
