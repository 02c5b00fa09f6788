package dev.tasks.app.sync

import uniffi.tasks_core.PairJoinInfo

/** Put the join info's commit into the mailbox's commit slot. */
internal suspend fun putCommitSlot(
    api: MailboxApi,
    info: PairJoinInfo,
) {
    // The commit comes from the join info itself, not from the caller.
    api.putSlot(info.writeToken, info.mailboxId, MailboxSlot.COMMIT, info.commit)
}
