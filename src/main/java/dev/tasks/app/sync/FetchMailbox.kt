package dev.tasks.app.sync

import uniffi.tasks_core.PairJoinInfo

/** Fetch the mailbox named by the join info. */
internal suspend fun fetchMailbox(
    api: MailboxApi,
    info: PairJoinInfo,
): Mailbox = api.get(info.writeToken, info.mailboxId)
