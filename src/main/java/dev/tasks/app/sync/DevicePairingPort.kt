package dev.tasks.app.sync

import uniffi.tasks_core.OpenInvite

/** Device pairing calls, on top of the invite port. */
interface DevicePairingPort : InvitePort {
    /** Create a device pairing invite, optionally with a code. */
    suspend fun createDevicePairing(code: Boolean): OpenInvite

    /** The pairing code for a mailbox and nameplate. */
    suspend fun pairingCode(mailboxId: String, nameplate: String): String

    /** Whether an unpairing is in progress. */
    suspend fun unpairInProgress(): Boolean
}
