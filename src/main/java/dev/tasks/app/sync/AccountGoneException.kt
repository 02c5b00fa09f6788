package dev.tasks.app.sync

/** The account was deleted (HTTP 410). */
internal class AccountGoneException(what: String) : RelayException(410, "$what: 410 account deleted")
