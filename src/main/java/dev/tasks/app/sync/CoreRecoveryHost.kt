/*
 * Adapts one generated TasksCore to the recovery, sync and pairing ports at once, so a single
 * object can be handed wherever any of those ports is wanted. Every port method is a one-line
 * forward to a RustTasks built over that same core, passing arguments and results through
 * unchanged, including nullable results. The private constructor keeps the core and its wrapper
 * paired, and the public constructor is the only way to build one. Only close bypasses the wrapper
 * and acts on the core directly.
 */
package dev.tasks.app.sync

import dev.tasks.app.data.RustTasks
import uniffi.tasks_core.ApplyReport
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.OutgoingBlobs
import uniffi.tasks_core.OutgoingSnapshot
import uniffi.tasks_core.PushTicketRecord
import uniffi.tasks_core.SyncInfo
import uniffi.tasks_core.TasksCore
import uniffi.tasks_core.TokenPair

/**
 * Binds the generated core to the recovery, sync and pairing ports by forwarding every call to
 * [RustTasks].
 */
class CoreRecoveryHost private constructor(
    private val core: TasksCore,
    private val rust: RustTasks,
) : RecoveryHost, SyncPort, PairingPort {
    /** Wraps [core] in a fresh [RustTasks]. */
    constructor(core: TasksCore) : this(core, RustTasks(core))

    override suspend fun deviceId(): String = rust.deviceId()
    override suspend fun deviceKey(): ByteArray = rust.deviceKey()
    override suspend fun isConfigured(): Boolean = rust.isConfigured()
    /**
     * The annotation lets Java callers see the CoreException this forward may raise as a declared
     * checked exception; the hash itself comes from RustTasks.
     */
    @Throws(CoreException::class)
    override suspend fun tokenHash(token: String): ByteArray = rust.tokenHash(token)
    override suspend fun logHighWater(): ULong = rust.logHighWater()
    override suspend fun confirmPushed(ticket: PushTicketRecord, seqs: List<ULong>) =
        rust.confirmPushed(ticket, seqs)
    /**
     * A null outbox is returned as is, without wrapping or substitution.
     */
    override suspend fun takeOutbox(): OutgoingBlobs? = rust.takeOutbox()
    override suspend fun takeAck(): ByteArray? = rust.takeAck()
    override suspend fun confirmAckSent() = rust.confirmAckSent()
    override suspend fun applyPage(page: ByteArray): ApplyReport = rust.applyPage(page)
    override suspend fun applyLog(page: ByteArray): ApplyReport = rust.applyLog(page)
    override suspend fun setSyncPaused(paused: Boolean) = rust.setSyncPaused(paused)
    override suspend fun syncPaused(): Boolean = rust.syncPaused()
    override suspend fun removed(): Boolean = rust.removed()
    override suspend fun markRemoved() = rust.markRemoved()
    override suspend fun markRemovedByVault() = rust.markRemovedByVault()
    override suspend fun clearRemovedMark() = rust.clearRemovedMark()
    override suspend fun syncInfo(): SyncInfo = rust.syncInfo()
    override suspend fun takeSnapshot(): OutgoingSnapshot? = rust.takeSnapshot()
    /**
     * The covers and uploadedAt values reach RustTasks exactly as given, with no conversion or
     * checking here.
     */
    override suspend fun applySnapshot(covers: ULong, uploadedAt: ULong, bytes: ByteArray): ApplyReport =
        rust.applySnapshot(covers, uploadedAt, bytes)
    override suspend fun noteRelaySnapshotCovers(covers: ULong) = rust.noteRelaySnapshotCovers(covers)
    override suspend fun confirmSnapshot(covers: ULong) = rust.confirmSnapshot(covers)
    /**
     * The relay URL, group id and token are forwarded in the same order, unvalidated.
     */
    override suspend fun configureRelay(relayUrl: String, groupId: String, token: String) =

        rust.configureRelay(relayUrl, groupId, token)
    override suspend fun relayToken(): String = rust.relayToken()
    override suspend fun newToken(): TokenPair = rust.newToken()
    override suspend fun activeDeviceIds(): List<String> = rust.activeDeviceIds()
    override suspend fun joinRequest(): String = rust.joinRequest()
    override suspend fun joinRequestDevice(request: String): String = rust.joinRequestDevice(request)
    override suspend fun join(payload: String) = rust.join(payload)
    override suspend fun admitDevice(request: String, token: String?): String =
        rust.admitDevice(request, token)

    /**
     * A null result from RustTasks passes straight through to the caller.
     */
    override suspend fun myRelayMember(): String? = rust.myRelayMember()

    /**
     * Closes the shared core itself, the same instance that the RustTasks forwarding target was
     * built over.
     */
    override fun close() = core.close()
}
