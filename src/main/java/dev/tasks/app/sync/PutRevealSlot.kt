package dev.tasks.app.sync

import uniffi.tasks_core.PairJoinInfo

/** Put our reveal into the mailbox's reveal slot. */
internal suspend fun putRevealSlot(
    api: MailboxApi,
    info: PairJoinInfo,
    reveal: ByteArray,
) {
    // Unlike the commit, the reveal is supplied by the caller.
    api.putSlot(info.writeToken, info.mailboxId, MailboxSlot.REVEAL, reveal)
}
