/*
 * Sends the email and code held in Compose state to the keeper for a ticket. A ticket is stored
 * and moves the flow to PASSWORD, while each failure result writes its own message into
 * errorState.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.TicketResult

private suspend fun submitCode(keeper: AccountKeeper, emailState: MutableState<String>, codeState: MutableState<String>,
    ticketState: MutableState<String>, stepState: MutableState<SignUpStep>, errorState: MutableState<String>) {
    val email: String = emailState.value
    val code: String = codeState.value
    when (val result: TicketResult = keeper.ticket(email, code)) {
        is TicketResult.Ticket -> {
            ticketState.value = result.ticket
            stepState.value = SignUpStep.PASSWORD
        }
        // On any failure the step is left unchanged; this function never clears errorState, even
        // when a ticket comes back.
        TicketResult.WrongCode -> errorState.value = "That code didn't work. Check it, or send a new one."
        TicketResult.TooMany -> errorState.value = "Too many tries. Wait a minute and try again."
        TicketResult.Offline -> errorState.value = "Couldn't reach the relay. Try again."
    }
}
