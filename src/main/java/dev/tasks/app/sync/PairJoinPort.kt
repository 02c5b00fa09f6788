/*
 * Declares the joining device's pairing calls. A join starts from a link or from a relay code with
 * explicit mailbox credentials, then steps, finishes or cancels against mailbox slots.
 */
package dev.tasks.app.sync

import uniffi.tasks_core.JoinStep
import uniffi.tasks_core.MailboxSlots
import uniffi.tasks_core.PairJoinInfo

/** The joining device's slice of the core's pairing surface. */
interface PairJoinPort {
    suspend fun hasOtherDevices(): Boolean
    suspend fun pairingJoinStart(link: String, deviceName: String): PairJoinInfo
    /**
     * Unlike the link form, this start takes the relay, mailbox id, write token and pakeHost bytes
     * as separate arguments.
     */
    suspend fun pairingJoinStartCode(
        relayUrl: String,
        code: String,
        mailboxId: String,
        writeToken: String,
        pakeHost: ByteArray,
        deviceName: String,
    ): PairJoinInfo

    suspend fun pairingJoinPending(): PairJoinInfo?
    suspend fun pairingJoinStep(slots: MailboxSlots): JoinStep
    suspend fun pairingJoinFinish(slots: MailboxSlots)
    suspend fun pairingJoinCancel()
}
