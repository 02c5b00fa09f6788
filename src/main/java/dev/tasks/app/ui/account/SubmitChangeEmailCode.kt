/*
 * Requires a ticket in currentTicket, trades the entered email and code for a second ticket
 * through ui.ticket, then passes both tickets to ui.changeEmail. Every failure sets a message in
 * error; Taken also resets step, and NeedNewCode calls sendCurrent.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

import dev.tasks.app.sync.ChangeEmailResult
import dev.tasks.app.sync.TicketResult

/** Exchange the new-email code for a ticket, then swap the email. */
suspend fun submitChangeEmailCode(
    ui: AccountUi,
    onClose: () -> Unit,
    currentTicket: MutableState<String?>,
    current: MutableState<String>,
    sentCurrent: MutableState<Boolean>,
    code: MutableState<String>,
    step: MutableState<EmailStepNow>,
    error: MutableState<String>,
    email: MutableState<String>,
) {
    val oldTicket = currentTicket.value
    // Without a ticket in currentTicket, control falls back to sendCurrent and returns before
    // ui.ticket or ui.changeEmail is called.
    if (oldTicket == null) {
        sendCurrent(ui, current, sentCurrent, code, currentTicket, step, error)
        return
    }
    // All whitespace is stripped from the code, so "123 456" is sent as "123456", while the email
    // is only trimmed at its ends.
    when (
        val result = ui.ticket(
            email.value.trim(),
            code.value.filterNot { it.isWhitespace() },
        )
    ) {
        TicketResult.WrongCode -> error.value = "That code didn't work. Check it, or send a new one."
        TicketResult.TooMany -> error.value = "Too many tries. Wait a minute and try again."
        TicketResult.Offline -> error.value = "Couldn't reach the relay. Try again."
        is TicketResult.Ticket -> when (
            ui.changeEmail(email.value.trim(), result.ticket, oldTicket)
        ) {
            ChangeEmailResult.Done -> onClose()
            ChangeEmailResult.Taken -> {
                error.value = "This email already has an account."
                step.value = EmailStepNow.EMAIL
            }
            ChangeEmailResult.NeedNewCode -> {
                // sendCurrent runs first and the expired message is set afterwards, so it replaces
                // any error value sendCurrent may have left.
                sendCurrent(ui, current, sentCurrent, code, currentTicket, step, error)
                error.value = "That code has expired. Send a new one."
            }
            ChangeEmailResult.Offline -> error.value = "Couldn't reach the relay. Try again."
            ChangeEmailResult.Deleting -> error.value = "Your account is being deleted."
        }
    }
}
