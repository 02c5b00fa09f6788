package dev.tasks.app.ui.account

import dev.tasks.app.sync.TicketResult

/** What the relay said about a typed code: it stuck, or exactly why it didn't (see [outcome]). */
enum class CodeOutcome { Done, WrongCode, TooMany, Offline, NeedNewCode, Deleting }

/** What a refused code redemption [result] stands for; null when it gave a ticket. */
fun outcome(result: TicketResult): CodeOutcome? = when (result) {
    is TicketResult.Ticket -> null
    TicketResult.WrongCode -> CodeOutcome.WrongCode
    TicketResult.TooMany -> CodeOutcome.TooMany
    TicketResult.Offline -> CodeOutcome.Offline
}
