/*
 * Holds an email with two tickets; its toString never shows any field's value.
 */
package dev.tasks.app.sync

data class EmailChangeJournal(val email: String, val ticket: String, val currentTicket: String) {
    override fun toString(): String = "EmailChangeJournal(<redacted>)"
}
