package dev.tasks.app.sync

import uniffi.tasks_core.MailboxSlots

/** Finish the join with the slots read from the mailbox. */
internal suspend fun finishPairing(
    port: PairJoinPort,
    slots: MailboxSlots,
) {
    // The slots are passed on as read, with no filtering here.
    port.pairingJoinFinish(slots)
}
