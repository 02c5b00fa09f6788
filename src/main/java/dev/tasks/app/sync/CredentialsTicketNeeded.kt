package dev.tasks.app.sync

/** The relay answered 428: a ticket is needed before [what] can go on. */
internal class CredentialsTicketNeeded(what: String) : RelayException(
    428,
    "$what: 428 ticket",
)
