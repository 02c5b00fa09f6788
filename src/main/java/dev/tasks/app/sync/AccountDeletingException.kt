package dev.tasks.app.sync

/** The account is being deleted (HTTP 403). */
internal class AccountDeletingException(what: String) :
    RelayException(403, "$what: 403 deleting")
