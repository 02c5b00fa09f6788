/*
 * Redeems the code sent to the current address for a change-email ticket; success stores the
 * ticket, clears the code and moves to EMAIL, while each refusal sets its own error text.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.TicketResult

/** Mints the change-email ticket from the current-address code. */
private suspend fun changeEmailTicket(
    ui: AccountUi,
    current: MutableState<String>,
    code: MutableState<String>,
    currentTicket: MutableState<String?>,
    step: MutableState<EmailStepNow>,
    error: MutableState<String>,
) {
    // The address is only trimmed, but every whitespace character is stripped from the code, so
    // "123 456" is sent as "123456".
    when (val mintedTicket = ui.currentTicket(current.value.trim(), code.value.filterNot(Char::isWhitespace))) {
        is TicketResult.Ticket -> {
            currentTicket.value = mintedTicket.ticket
            code.value = ""
            step.value = EmailStepNow.EMAIL
        }
        TicketResult.WrongCode -> error.value = "That code didn't work. Check it, or send a new one."
        TicketResult.TooMany -> error.value = "Too many tries. Wait a minute and try again."
        TicketResult.Offline -> error.value = "Couldn't reach the relay. Try again."
    }
}
