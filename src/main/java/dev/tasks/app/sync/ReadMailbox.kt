package dev.tasks.app.sync

/** Read the mailbox the claim opened. */
internal suspend fun readMailbox(
    api: MailboxApi,
    claim: Claim,
): Mailbox = api.get(claim.writeToken, claim.mailboxId)
