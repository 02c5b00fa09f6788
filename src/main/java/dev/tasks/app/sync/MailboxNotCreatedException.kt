package dev.tasks.app.sync

import java.io.IOException

/**
 * The mailbox was not created.
 *
 * @property mailboxId the mailbox that was not created.
 */
class MailboxNotCreatedException(
    val mailboxId: String,
    cause: Throwable,
) : IOException("the mailbox was not created", cause)
