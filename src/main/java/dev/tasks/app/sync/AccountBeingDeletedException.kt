package dev.tasks.app.sync

/** The account is being deleted. */
internal class AccountBeingDeletedException :
    Exception("the account is being deleted")
