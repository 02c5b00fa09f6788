package dev.tasks.app.sync

import uniffi.tasks_core.PairJoinInfo

/** Write our PAKE message into the mailbox's pake-join slot. */
internal suspend fun putPakeSlot(
    api: MailboxApi,
    info: PairJoinInfo,
    pake: ByteArray,
) {
    // Authorised by the join's write token, the same one the commit and reveal slots use.
    api.putSlot(info.writeToken, info.mailboxId, MailboxSlot.PAKE_JOIN, pake)
}
