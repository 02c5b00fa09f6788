package dev.tasks.app.sync

import uniffi.tasks_core.ApplyReport
import uniffi.tasks_core.OutgoingBlobs
import uniffi.tasks_core.OutgoingSnapshot
import uniffi.tasks_core.PushTicketRecord
import uniffi.tasks_core.SyncInfo

/**
 * The high-level sync seam the app drives: read local state (positions /
 * sequence numbers), take the durable outgoing blobs, confirm what the relay
 * accepted, and hand the relay's inbound pages over to be applied.
 */
interface SyncPort {
    /**
     * The optional members have defaults: removed() and syncPaused() return false, and the marker
     * methods do nothing. setSyncPaused throws UnsupportedOperationException unless overridden, so
     * callers must not rely on pausing through every port.
     */
    suspend fun syncInfo(): SyncInfo

    /** Snapshot to upload, or null when there is none. */
    suspend fun takeSnapshot(): OutgoingSnapshot?

    /** Confirm the snapshot covering [covers] was uploaded. */
    suspend fun confirmSnapshot(covers: ULong)

    /** Log sequence the worker should fetch from. */
    suspend fun logHighWater(): ULong

    /** Record the log position a relay-advertised snapshot covers. */
    suspend fun noteRelaySnapshotCovers(covers: ULong)

    /** Durable outgoing pages to upload, or null when there is none. */
    suspend fun takeOutbox(): OutgoingBlobs?

    /** Confirm the relay accepted these ops by log sequence number. */
    suspend fun confirmPushed(ticket: PushTicketRecord, seqs: List<ULong>)

    /** The log-ack to upload, or null when there is none. */
    suspend fun takeAck(): ByteArray?

    /** Confirm the relay received the ack. */
    suspend fun confirmAckSent()

    /** Apply one inbound log page. */
    suspend fun applyPage(page: ByteArray): ApplyReport

    /**
     * Apply a log page that may itself carry the first inbound snapshot.
     * Ordinary pages use [applyPage].
     */
    suspend fun applyLog(page: ByteArray): ApplyReport

    /** Apply one complete inbound snapshot object. */
    suspend fun applySnapshot(covers: ULong, uploadedAt: ULong, bytes: ByteArray): ApplyReport

    /** Whether this device has been removed from sync. */
    suspend fun removed(): Boolean = false

    /** Arm the local removed-from-sync marker. */
    suspend fun markRemoved() {}

    /** Arm the local marker after exact-vault discovery. */
    suspend fun markRemovedByVault() {}

    /** Clear the removed marker. */
    suspend fun clearRemovedMark() {}

    /** Has the user paused sync? */
    suspend fun syncPaused(): Boolean = false

    /** Pause or resume outbound sync. */
    suspend fun setSyncPaused(paused: Boolean): Unit =
        throw UnsupportedOperationException("this port cannot pause sync")

    /** The persisted relay auth token, or empty when unregistered. */
    suspend fun relayToken(): String
}
