/*
 * Adapts one RustTasks wrapper around the UniFFI TasksCore to the vault, pairing, account,
 * deletion, invite, recovery and sync-session ports, so one object can serve every one of them.
 * Vault-side methods run inside rust.call, whose lambda receives the core and calls its matching
 * core method, mostly one with a vault prefix. Session-side methods, such as the invite host ops,
 * myRole and the sync pass-throughs at the end, call RustTasks directly instead. A few methods add
 * logic of their own: recordList checks that the list has a core, recordUploaded merges before
 * writing, account and deletion turn the core's empty answers into null, and cutOff is decided
 * from the log. All state lives in the shared RustTasks and its core, which close shuts.
 */
package dev.tasks.app.data

import dev.tasks.app.sync.AccountVault
import dev.tasks.app.sync.DeletionVault
import dev.tasks.app.sync.DevicePairingPort
import dev.tasks.app.sync.InvitePort
import dev.tasks.app.sync.NoticeVault
import dev.tasks.app.sync.PairJoinPort
import dev.tasks.app.sync.PairingPort
import dev.tasks.app.sync.RecoveryDevicesPort
import dev.tasks.app.sync.SyncPort
import dev.tasks.app.sync.UnpairPort
import dev.tasks.app.sync.cutOffByLog
import uniffi.tasks_core.AccountRecord
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.Deletion
import uniffi.tasks_core.MailboxSlots
import uniffi.tasks_core.PushTicketRecord
import uniffi.tasks_core.RecoverySeed
import uniffi.tasks_core.TasksCore
import uniffi.tasks_core.Upload
import uniffi.tasks_core.UploadedBlob

/** The vault over UniFFI: every vault call crosses into the core held by [RustTasks];
 *  the sync-session ports delegate to [RustTasks] directly. */
class RustVault(private val rust: RustTasks) : VaultPort, DevicePairingPort, PairJoinPort,
    AccountVault, DeletionVault, NoticeVault, SyncPort, PairingPort, UnpairPort, InvitePort,
    RecoveryDevicesPort {

    /** Wraps a bare core in its own [RustTasks]. */
    constructor(core: TasksCore) : this(RustTasks(core))

    /**
     * Goes straight to RustTasks rather than through call, the same route the sync-session methods
     * use.
     */
    override suspend fun myRole() = rust.myRole()

    // --- Device pairing ---
    override suspend fun createDevicePairing(code: Boolean) = rust.call { it.createDevicePairing(code) }
    override suspend fun pairingCode(mailboxId: String, nameplate: String) = rust.call { it.pairingCode(mailboxId, nameplate) }
    /**
     * Both reads happen inside one call block, so the active device list and this device's id come
     * from the same core. The qualified name points at the package-level hasOtherDevices, not at
     * this member.
     */
    override suspend fun hasOtherDevices(): Boolean = rust.call { core ->
        dev.tasks.app.data.hasOtherDevices(core.activeDevices(), core.syncInfo().deviceId)
    }
    /**
     * The join side is split into start (by link here, or by code below), pending, step, finish
     * and cancel, each a single core call. Nothing in this class enforces their order.
     */
    override suspend fun pairingJoinStart(link: String, deviceName: String) = rust.call { it.pairingJoinStart(link, deviceName) }
    override suspend fun pairingJoinStartCode(relayUrl: String, code: String, mailboxId: String, writeToken: String, pakeHost: ByteArray, deviceName: String) = rust.call { it.pairingJoinStartCode(relayUrl, code, mailboxId, writeToken, pakeHost, deviceName) }
    override suspend fun pairingJoinPending() = rust.call { it.pairingJoinPending() }
    override suspend fun pairingJoinStep(slots: MailboxSlots) = rust.call { it.pairingJoinStep(slots) }
    override suspend fun pairingJoinFinish(slots: MailboxSlots) = rust.call { it.pairingJoinFinish(slots) }
    override suspend fun pairingJoinCancel() = rust.call { it.pairingJoinCancel() }

    // --- Lists ---

    /** Records an open list in the vault; only lists backed by a core are accepted. */
    override suspend fun recordList(list: OpenList) {
        // The safe cast gives null for any list whose sync is not a RustTasks, so such a list
        // falls through to the check below.
        val core = (list.sync as? RustTasks)?.core
        // Throws IllegalArgumentException with "not a core list" before any vault call is made, so
        // nothing is recorded for a foreign list.
        requireNotNull(core) { "not a core list" }
        // The list's own core is passed as an argument to vaultRecordList, which runs on the
        // vault's core held by rust.
        rust.call { it.vaultRecordList(core) }
    }

    override suspend fun vaultLists() = rust.call { it.vaultLists() }

    /**
     * A null token is passed to the core unchanged; the core decides what a missing token means.
     */
    override suspend fun request(listId: String, request: String, token: String?) =
        rust.call { it.vaultRequest(listId, request, token) }

    override suspend fun requests() = rust.call { it.vaultRequests() }

    override suspend fun mapDevice(vaultDeviceId: String, listId: String, listDeviceId: String?) =
        rust.call { it.vaultMapDevice(vaultDeviceId, listId, listDeviceId) }
    override suspend fun answer(listId: String, vaultDeviceId: String, payload: String) =
        rust.call { it.vaultAnswer(listId, vaultDeviceId, payload) }
    override suspend fun clearRequest(listId: String, vaultDeviceId: String) =
        rust.call { it.vaultClearRequest(listId, vaultDeviceId) }
    override suspend fun noteDevice(name: String) = rust.call { it.vaultNoteDevice(name) }
    override suspend fun devices() = rust.call { it.vaultDevices() }
    override suspend fun startUnpair(vaultDeviceId: String) = rust.call { it.vaultStartUnpair(vaultDeviceId) }
    override suspend fun markGroupDone(vaultDeviceId: String, group: String) = rust.call { it.vaultMarkGroupDone(vaultDeviceId, group) }
    override suspend fun markGroupUnreachable(vaultDeviceId: String, listId: String) =
        rust.call { it.vaultMarkGroupUnreachable(vaultDeviceId, listId) }
    override suspend fun unpairInProgress() = rust.call { it.vaultUnpairInProgress() }
    override suspend fun markRevoked(vaultDeviceId: String, listId: String, listDeviceId: String) =
        rust.call { it.vaultMarkRevoked(vaultDeviceId, listId, listDeviceId) }

    override suspend fun startGroup(vaultDeviceId: String, group: String, epoch: ULong) =
        rust.call { it.vaultStartGroup(vaultDeviceId, group, epoch) }
    override suspend fun openOn() = rust.call { it.vaultOpenOn() }
    override suspend fun setOpenOn(value: String) = rust.call { it.vaultSetOpenOn(value) }
    override suspend fun signupCode() = rust.call { it.vaultSignupCode() }
    override suspend fun setSignupCode(code: String?) = rust.call { it.vaultSetSignupCode(code) }
    override suspend fun vaultJoinRequest() = rust.call { it.vaultJoinRequest() }
    override suspend fun joinVault(payload: String) = rust.call { it.joinVault(payload) }
    override suspend fun recovery() = rust.call { it.vaultRecovery() }
    override suspend fun createRecovery() = rust.call { it.vaultCreateRecovery() }
    override suspend fun retiredLocators() = rust.call { it.vaultRetiredLocators() }
    override suspend fun retiredDeleted(locators: List<String>) = rust.call { it.vaultRetiredDeleted(locators) }
    override suspend fun recoveryRotationDue() = rust.call { it.vaultRecoveryRotationDue() }
    override suspend fun recoveryUploads() = rust.call { it.vaultRecoveryUploads() }
    override suspend fun setPassword(password: String) = rust.call { it.vaultSetPassword(password) }
    override suspend fun removePassword() = rust.call { it.vaultRemovePassword() }
    override suspend fun confirmRecovery(generation: UInt, vaultId: String) =
        rust.call { it.vaultConfirmRecovery(generation, vaultId) }
    override suspend fun recoverySeed() = rust.call { it.vaultRecoverySeed() }
    override suspend fun listRecoverySeed(listId: String) = rust.call { it.vaultListRecoverySeed(listId) }
    override suspend fun uploadedBlobs() = rust.call { it.vaultUploadedBlobs() }
    override suspend fun setUploadedBlobs(blobs: List<UploadedBlob>) = rust.call { it.vaultSetUploadedBlobs(blobs) }
    override suspend fun recoveryStale() = rust.call { it.vaultRecoveryStale() }

    // Derived view: uploaded when the stale view has nothing left to re-upload.
    override suspend fun recoveryUploaded(): Boolean = recoveryStale().reupload.isEmpty()

    // Adds or updates the upload's tag in the uploaded-blob store; no write when already recorded.
    override suspend fun recordUploaded(upload: Upload) {
        // Builds a locator-to-tag map from the stored list; if two stored entries share a locator,
        // the later one wins.
        val current = uploadedBlobs().associate { it.locator to it.tag }
        // Returns early, with no write, when the locator is already stored with exactly this tag.
        // For example, stored (b, t2) and an upload of (b, t2) writes nothing.
        if (current[upload.locator] == upload.tag) return
        // Adding the pair replaces the tag of an existing locator or adds a new entry, and the
        // whole merged list is written back. For example, stored [(a, t1), (b, t2)] with an upload
        // of (b, t3) writes [(a, t1), (b, t3)].
        setUploadedBlobs((current + (upload.locator to upload.tag)).map { (locator, tag) ->
            UploadedBlob(locator, tag)
        })
    }

    // Decided from the log, given this device's id and the active device ids.
    override suspend fun cutOff(): Boolean = cutOffByLog(rust.syncInfo().deviceId, rust.activeDeviceIds())

    override suspend fun staleDeleted(blobs: List<UploadedBlob>) =
        rust.call { it.vaultStaleDeleted(blobs) }

    // --- Invite host ops ---
    override suspend fun dropInvite(mailboxId: String) = rust.dropInvite(mailboxId)
    /**
     * Like dropInvite above, the invite host ops forward to RustTasks by mailbox id and do not go
     * through call.
     */
    override suspend fun inviteAbandon(mailboxId: String) = rust.inviteAbandon(mailboxId)
    override suspend fun inviteAdmit(mailboxId: String) = rust.inviteAdmit(mailboxId)
    override suspend fun inviteHeld(mailboxId: String) = rust.inviteHeld(mailboxId)
    override suspend fun inviteMailboxCreated(mailboxId: String) = rust.inviteMailboxCreated(mailboxId)
    override suspend fun invitePayload(mailboxId: String, signupCode: String) =
        rust.invitePayload(mailboxId, signupCode)
    override suspend fun inviteRegistration(mailboxId: String) = rust.inviteRegistration(mailboxId)
    override suspend fun inviteSealSignupPass(mailboxId: String, pass: String) =
        rust.inviteSealSignupPass(mailboxId, pass)
    override suspend fun inviteStep(mailboxId: String, slots: MailboxSlots) = rust.inviteStep(mailboxId, slots)

    // --- Recovery devices ---
    override suspend fun recoveringDevices() = rust.call { it.vaultRecoveringDevices() }
    override suspend fun markRecovering(on: Boolean) = rust.call { it.vaultMarkRecovering(on) }
    override suspend fun recoveryJoinToken() = rust.call { it.vaultRecoveryJoinToken() }
    override suspend fun openRecoveryListHost(dir: String, listId: String) =
        rust.call { it.vaultOpenRecoveryListHost(dir, listId) }

    // --- Account ---
    // The core answers NotFound until a record is set; the port reads that as no record.
    override suspend fun account() = rust.call { try { it.vaultAccount() } catch (e: CoreException.NotFound) { null } }
    /**
     * account reads back through the NotFound catch above, so until this has been called the port
     * sees null, not an error.
     */
    override suspend fun setAccount(record: AccountRecord) = rust.call { it.vaultSetAccount(record) }
    override suspend fun accountPublicKey() = rust.call { it.vaultAccountPublicKey() }
    override suspend fun takePass() = rust.call { it.vaultTakePass() }
    override suspend fun addPasses(passes: List<String>) = rust.call { it.vaultAddPasses(passes) }
    /**
     * The core's count is converted to Int at this boundary, so callers of the port work with a
     * plain Int.
     */
    override suspend fun passCount() = rust.call { it.vaultPassCount().toInt() }
    /**
     * Not part of any port, so only holders of the concrete RustVault can call it. It closes the
     * core directly, outside call, and that core also backs every session method, since both
     * routes share the one RustTasks.
     */
    fun close() = rust.core.close()

    // --- Account deletion ---
    // The core reads a vault without a deletion as an empty record: that is no deletion.
    override suspend fun deletion() = rust.call { it.vaultDeletion() }.takeIf { it.done.isNotEmpty() || it.picks.isNotEmpty() }
    /**
     * A Deletion whose done and picks are both empty is stored as given. However, deletion() reads
     * it back as null, the same as no deletion at all.
     */
    override suspend fun setDeletion(deletion: Deletion) = rust.call { it.vaultSetDeletion(deletion) }
    override suspend fun postDeleting() = rust.call { it.vaultPostDeleting() }
    override suspend fun clearPasses() = rust.call { it.vaultClearPasses() }
    override suspend fun deletingAcks() = rust.call { it.vaultDeletingAcks() }
    override suspend fun postDeleted() = rust.call { it.vaultPostDeleted() }
    override suspend fun logUnechoed() = rust.logUnechoed() // sync session, off the vault handle
    override suspend fun accountDeleted() = rust.call { it.vaultAccountDeleted() }
    override suspend fun finalLog() = rust.call { it.vaultFinalLog() }
    /**
     * This has no vault prefix, but it still goes through call on the vault's core, unlike
     * logUnechoed above.
     */
    override suspend fun verifyTombstone(log: ByteArray) = rust.call { it.verifyTombstone(log) }

    /**
     * The core answers with a nullable value, and any non-null value counts as seen.
     */
    override suspend fun deletingSeen() = rust.call { it.vaultDeletingSeen() != null }
    override suspend fun postDeletingAck() = rust.call { it.vaultPostDeletingAck() }

    // The other sync-session methods are simple pass-throughs to RustTasks.
    override suspend fun activeDeviceIds() = rust.activeDeviceIds()
    /**
     * From here on, each method forwards to the RustTasks method of the same name with the same
     * arguments, adding no logic of its own.
     */
    override suspend fun addRecoveryDevice(seed: RecoverySeed) = rust.addRecoveryDevice(seed)
    override suspend fun admitDevice(request: String, token: String?) = rust.admitDevice(request, token)
    override suspend fun applyLog(page: ByteArray) = rust.applyLog(page)
    override suspend fun applyPage(page: ByteArray) = rust.applyPage(page)
    override suspend fun applySnapshot(covers: ULong, uploadedAt: ULong, bytes: ByteArray) =
        rust.applySnapshot(covers, uploadedAt, bytes)
    override suspend fun clearRemovedMark() = rust.clearRemovedMark()
    override suspend fun configureRelay(relayUrl: String, groupId: String, token: String) =
        rust.configureRelay(relayUrl, groupId, token)
    override suspend fun confirmAckSent() = rust.confirmAckSent()
    override suspend fun confirmPushed(ticket: PushTicketRecord, seqs: List<ULong>) =
        rust.confirmPushed(ticket, seqs)
    override suspend fun confirmRevoked(deviceId: String) = rust.confirmRevoked(deviceId)
    override suspend fun confirmSnapshot(covers: ULong) = rust.confirmSnapshot(covers)
    override suspend fun createInvite() = rust.createInvite()
    override suspend fun deviceId() = rust.deviceId()
    override suspend fun deviceKey() = rust.deviceKey()
    override suspend fun deviceMember(deviceId: String) = rust.deviceMember(deviceId)
    override suspend fun syncInfo() = rust.syncInfo()
    override suspend fun syncPaused() = rust.syncPaused()
    override suspend fun setSyncPaused(paused: Boolean) = rust.setSyncPaused(paused)
    override suspend fun isConfigured() = rust.isConfigured()
    override suspend fun join(payload: String) = rust.join(payload)
    override suspend fun joinRequest() = rust.joinRequest()
    override suspend fun joinRequestDevice(request: String) = rust.joinRequestDevice(request)
    override suspend fun logHighWater() = rust.logHighWater()
    override suspend fun markRemoved() = rust.markRemoved()
    override suspend fun markRemovedByVault() = rust.markRemovedByVault()
    override suspend fun myRelayMember() = rust.myRelayMember()
    override suspend fun newToken() = rust.newToken()
    override suspend fun noteRelaySnapshotCovers(covers: ULong) = rust.noteRelaySnapshotCovers(covers)
    override suspend fun openInvites() = rust.openInvites()
    override suspend fun ownMemberDeviceIds() = rust.ownMemberDeviceIds()
    override suspend fun pendingRevokes() = rust.pendingRevokes()
    override suspend fun recoveryDevices() = rust.recoveryDevices()
    override suspend fun relayToken() = rust.relayToken()
    override suspend fun removed() = rust.removed()
    override suspend fun retireRecoveryDevices(keep: String?) = rust.retireRecoveryDevices(keep)
    override suspend fun rotateKeys() = rust.rotateKeys()
    override suspend fun setMyName(name: String) = rust.setMyName(name)
    @Throws(CoreException::class)
    override suspend fun tokenHash(token: String) = rust.tokenHash(token)
    override suspend fun takeAck() = rust.takeAck()
    override suspend fun takeOutbox() = rust.takeOutbox()
    override suspend fun takeSnapshot() = rust.takeSnapshot()
    override suspend fun unpairDevice(deviceId: String) = rust.unpairDevice(deviceId)
    override suspend fun unpairStatus(deviceId: String) = rust.unpairStatus(deviceId)
}
