package uniffi.tasks_core

/**
 * The final counter end and the number of log entries recorded for a ticket.
 */
data class PushTicketRecord(
    var counterEnd: kotlin.Int, 
    var logEntries: kotlin.UInt
)
