package dev.tasks.app.sync

sealed interface TicketResult {
    /**
     * equals and hashCode still compare the raw ticket; only toString hides it.
     */
    data class Ticket(val ticket: String) : TicketResult {
        /** Keeps the ticket itself out of logs. */
        override fun toString(): String = "Ticket(<redacted>)"
    }
    data object WrongCode : TicketResult
    data object TooMany : TicketResult
    data object Offline : TicketResult
}
