/*
 * Exposes one TasksCore instance through the app's task, list, sync, pairing, invite, people,
 * recovery and authority interfaces. Nearly every method passes a lambda to call, which runs it on
 * a dispatcher that admits one block at a time, so core calls never overlap. Most methods forward
 * arguments and results unchanged. A few adapt them: unsigned numbers are converted, device lists
 * are searched or mapped, and a missing relay token becomes an IOException. tokenHash is a
 * top-level core function, so it skips call and the dispatcher.
 */
package dev.tasks.app.data

import dev.tasks.app.sync.AuthorityPort
import dev.tasks.app.sync.InvitePort
import dev.tasks.app.sync.PairingPort
import dev.tasks.app.sync.PeoplePort
import dev.tasks.app.sync.RecoveryDevicesPort
import dev.tasks.app.sync.SyncPort
import dev.tasks.app.sync.UnpairPort

import java.io.IOException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import uniffi.tasks_core.Abandoned
import uniffi.tasks_core.ApplyReport
import uniffi.tasks_core.CalendarMonth
import uniffi.tasks_core.CategoryInfo
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.ListFilter
import uniffi.tasks_core.ListInfo
import uniffi.tasks_core.MailboxSlots
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.OpenInvite
import uniffi.tasks_core.OutgoingBlobs
import uniffi.tasks_core.OutgoingSnapshot
import uniffi.tasks_core.PushTicketRecord
import uniffi.tasks_core.RecoveryRegistration
import uniffi.tasks_core.RecoverySeed
import uniffi.tasks_core.Registration
import uniffi.tasks_core.Role
import uniffi.tasks_core.RotationDue
import uniffi.tasks_core.SyncInfo
import uniffi.tasks_core.TaskDetail
import uniffi.tasks_core.TaskEdit
import uniffi.tasks_core.TaskList
import uniffi.tasks_core.TasksCore
import uniffi.tasks_core.TokenPair
import uniffi.tasks_core.UnpairStatus

/**
 * The Rust core, driven through UniFFI. Every call runs on a single-threaded
 * view of the IO dispatcher, so calls reach the core one at a time.
 */
class RustTasks(internal val core: TasksCore) : Tasks, SyncPort, PairingPort, ListPort, ListKeys, UnpairPort, InvitePort,
    PeoplePort, RecoveryDevicesPort, AuthorityPort  {
    /**
     * limitedParallelism(1) lets blocks run on different IO threads, but never two at once. The
     * limit belongs to this instance, so calls made through another wrapper of the same core are
     * not serialized against these.
     */
    private val dispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * The block is a plain, non-suspending function, so it holds the dispatcher until it returns.
     * Several core calls inside one block therefore run with no other call in between.
     * CoreException and other throwables from the core reach the suspended caller unchanged.
     */
    internal suspend fun <T> call(block: (TasksCore) -> T): T = withContext(dispatcher) { block(core) }

    override suspend fun heldEpochs(): List<ULong> = call { it.heldEpochs() }

    /**
     * Keeps only each device's id and drops the rest of the record.
     */
    override suspend fun activeDeviceIds(): List<String> =
        call { it.activeDevices().map { device -> device.deviceId } }

    /**
     * Reads the device list and this device's own id in the same block, so both come from one
     * state of the core. They are then handed to the top-level ownMemberDeviceIds.
     */
    override suspend fun ownMemberDeviceIds(): List<String> = call {
        ownMemberDeviceIds(it.activeDevices(), it.syncInfo().deviceId)
    }

    override suspend fun unpairDevice(deviceId: String) = call { it.unpairDevice(deviceId) }

    override suspend fun rotateKeys(): ULong = call { it.rotateKeys() }

    override suspend fun unpairStatus(deviceId: String): UnpairStatus = call { it.unpairStatus(deviceId) }

    override suspend fun installEpoch(epoch: ULong, key: ByteArray) =
        call { it.installEpoch(epoch, key) }

    /**
     * Calls the free core function directly on the caller's context, without the serializing
     * dispatcher. It does not use this instance's core.
     */
    @Throws(CoreException::class)
    override suspend fun tokenHash(token: String): ByteArray = uniffi.tasks_core.tokenHash(token)

    override suspend fun list(today: String, filter: ListFilter): TaskList =
        call { it.taskList(today, filter) }

    /**
     * The month is narrowed with toUByte, which keeps the low eight bits, so 3 stays 3. The year
     * stays an Int.
     */
    override suspend fun calendar(today: String, year: Int, month: Int, mine: Boolean): CalendarMonth =
        call { it.calendarMonth(today, year, month.toUByte(), mine) }

    override suspend fun categories(): List<CategoryInfo> = call { it.categories() }

    override suspend fun task(id: String): TaskDetail? = call { it.task(id) }

    override suspend fun defaultDue(today: String): String = call { it.defaultDue(today) }

    override suspend fun addTask(
        title: String,
        categoryId: String?,
        due: String?,
        parentId: String?,
        today: String,
    ): String = call { it.addTask(title, categoryId, due, parentId, today) }

    /**
     * The edit is passed whole in one TaskEdit, while the due date and assignee have their own
     * setters below.
     */
    override suspend fun updateTask(id: String, edit: TaskEdit) = call { it.updateTask(id, edit) }

    override suspend fun setTaskDue(id: String, due: String?) = call { it.setTaskDue(id, due) }

    override suspend fun removeAttachment(taskId: String, attachmentId: String, now: String) =
        call { it.removeAttachment(taskId, attachmentId, now) }

    override suspend fun members(): List<MemberInfo> = call { it.members() }

    override suspend fun setTaskAssignee(id: String, memberId: String?) =
        call { it.setTaskAssignee(id, memberId) }

    override suspend fun swapTaskAssignee(id: String, memberId: String?): String? =
        call { it.swapTaskAssignee(id, memberId) }

    override suspend fun restoreTaskAssignee(id: String, expected: String, previous: String?): Boolean =
        call { it.restoreTaskAssignee(id, expected, previous) }

    override suspend fun complete(id: String, today: String) = call { it.completeTask(id, today) }

    override suspend fun reopen(id: String) = call { it.reopenTask(id) }

    override suspend fun delete(id: String) = call { it.deleteTask(id) }

    override suspend fun restore(id: String) = call { it.restoreTask(id) }

    override suspend fun addCategory(name: String): String = call { it.addCategory(name) }

    override suspend fun renameCategory(id: String, name: String) = call { it.renameCategory(id, name) }

    /**
     * toInt converts the core's count so callers work with a plain Int.
     */
    override suspend fun categoryTaskCount(id: String): Int = call { it.categoryTaskCount(id).toInt() }

    override suspend fun deleteCategory(id: String) = call { it.deleteCategory(id) }

    override suspend fun restoreCategory(id: String) = call { it.restoreCategory(id) }

    override suspend fun createInvite(): OpenInvite = call { it.createInvite() }

    override suspend fun openInvites(): List<OpenInvite> = call { it.openInvites() }

    override suspend fun inviteMailboxCreated(mailboxId: String) =
        call { it.inviteMailboxCreated(mailboxId) }

    /**
     * Every invite call is keyed by the mailbox id. The host feeds the current mailbox slots in
     * and receives the next HostStep.
     */
    override suspend fun inviteStep(mailboxId: String, slots: MailboxSlots): HostStep =
        call { it.inviteStep(mailboxId, slots) }

    override suspend fun inviteHeld(mailboxId: String) = call { it.inviteHeld(mailboxId) }

    override suspend fun inviteRegistration(mailboxId: String): Registration =
        call { it.inviteRegistration(mailboxId) }

    override suspend fun inviteAdmit(mailboxId: String) = call { it.inviteAdmit(mailboxId) }

    override suspend fun invitePayload(mailboxId: String, signupCode: String): ByteArray =
        call { it.invitePayload(mailboxId, signupCode) }

    override suspend fun inviteSealSignupPass(mailboxId: String, pass: String): ByteArray =
        call { it.inviteSealSignupPass(mailboxId, pass) }

    override suspend fun inviteAbandon(mailboxId: String): Abandoned =
        call { it.inviteAbandon(mailboxId) }

    override suspend fun dropInvite(mailboxId: String) = call { it.dropInvite(mailboxId) }

    override suspend fun setMyName(name: String) = call { it.setMyName(name) }

    override suspend fun myRole(): Role = call { it.myRole() }

    override suspend fun setRole(memberId: String, role: Role) = call { it.setRole(memberId, role) }

    override suspend fun transferOwner(memberId: String) = call { it.transferOwner(memberId) }

    override suspend fun removeMember(memberId: String) = call { it.removeMember(memberId) }

    override suspend fun leaveList() = call { it.leaveList() }

    /**
     * Lists device ids that are still awaiting revocation. confirmRevoked reports one id back as
     * done.
     */
    override suspend fun pendingRevokes(): List<String> = call { it.pendingRevokes() }

    override suspend fun confirmRevoked(deviceId: String) = call { it.confirmRevoked(deviceId) }

    override suspend fun addRecoveryDevice(seed: RecoverySeed): RecoveryRegistration =
        call { it.addRecoveryDevice(seed) }

    override suspend fun retireRecoveryDevices(keep: String?): List<String> =
        call { it.retireRecoveryDevices(keep) }

    override suspend fun recoveryDevices(): List<String> = call { it.recoveryDevices() }

    override suspend fun rotationDue(): RotationDue = call { it.rotationDue() }

    override suspend fun removed(): Boolean = call { it.removed() }

    override suspend fun markRemoved() = call { it.markRemoved() }

    override suspend fun markRemovedByVault() = call {
        it.markRemovedByVault() }

    override suspend fun clearRemovedMark() = call { it.clearRemovedMark() }

    override suspend fun syncPaused(): Boolean = call { it.syncPaused() }

    override suspend fun setSyncPaused(paused: Boolean) = call { it.setSyncPaused(paused) }

    /**
     * Not part of any port interface, so callers that reach it need the concrete RustTasks.
     */
    suspend fun logUnechoed(): Boolean = call { it.logUnechoed() }

    // Queried with an all-zero device id; only the rotation flag is used.
    override suspend fun rotationPending(): Boolean =
        call { it.unpairStatus("0".repeat(32)).rotationPending }

    /**
     * Searches the active devices in order and returns the member id of the first one whose id
     * matches. It returns null when no active device matches, or when the matching device's
     * memberId is null.
     */
    override suspend fun deviceMember(deviceId: String): String? =
        call { core -> core.activeDevices().firstOrNull { it.deviceId == deviceId }?.memberId }

    override suspend fun info(): ListInfo = call { it.listInfo() }

    override suspend fun rename(name: String) = call { it.renameList(name) }

    /**
     * This no-argument delete and the restore below act on the whole list. delete(id) and
     * restore(id) act on single tasks.
     */
    override suspend fun delete() = call { it.deleteList() }

    override suspend fun restore() = call { it.restoreList() }

    override suspend fun syncInfo(): SyncInfo = call { it.syncInfo() }

    /**
     * The take calls here are paired with confirm calls: takeOutbox with confirmPushed, takeAck
     * with confirmAckSent, takeSnapshot with confirmSnapshot. Serialization covers one call at a
     * time, so this class does not stop other calls from running between a take and its confirm.
     */
    override suspend fun takeOutbox(): OutgoingBlobs = call { it.takeOutbox() }

    /**
     * Reports which outbox sequence numbers were pushed, along with the push ticket record.
     */
    override suspend fun confirmPushed(ticket: PushTicketRecord, seqs: List<ULong>) =
        call { it.confirmPushed(ticket, seqs) }

    override suspend fun takeAck(): ByteArray? = call { it.takeAck() }

    override suspend fun confirmAckSent() = call { it.confirmAckSent() }

    override suspend fun applyPage(page: ByteArray): ApplyReport = call { it.applyPage(page) }

    override suspend fun takeSnapshot(): OutgoingSnapshot? = call { it.takeSnapshot() }

    /**
     * covers is a ULong that is passed through unchanged, just as it is in noteRelaySnapshotCovers
     * and applySnapshot.
     */
    override suspend fun confirmSnapshot(covers: ULong) = call { it.confirmSnapshot(covers) }

    override suspend fun noteRelaySnapshotCovers(covers: ULong) =
        call { it.noteRelaySnapshotCovers(covers) }

    /**
     * Both snapshot pages and log pages come back as an ApplyReport, so callers handle the two
     * kinds of input the same way.
     */
    override suspend fun applySnapshot(covers: ULong, uploadedAt: ULong, bytes: ByteArray): ApplyReport =
        call { it.applySnapshot(covers, uploadedAt, bytes) }

    override suspend fun applyLog(page: ByteArray): ApplyReport = call { it.applyLog(page) }

    /** The core has no token while sync is off; callers read that as an IOException. */
    override suspend fun relayToken(): String = call { it.relayToken() } ?: throw IOException("no relay token")

    /**
     * Like the epoch methods, this returns an unsigned ULong straight from the core.
     */
    override suspend fun logHighWater(): ULong = call { it.logHighWater() }

    /**
     * This and deviceId each fetch the full SyncInfo and keep one field. Two separate calls can
     * therefore see different states if something changes in between.
     */
    override suspend fun isConfigured(): Boolean = call { it.syncInfo().configured }

    override suspend fun deviceId(): String = call { it.syncInfo().deviceId }

    /**
     * myRelayMember and relayMember(memberId) return null when the core has no relay member to
     * give.
     */
    override suspend fun myRelayMember(): String? = call { it.myRelayMember() }

    override suspend fun relayMember(memberId: String): String? = call { it.relayMember(memberId) }

    override suspend fun newToken(): TokenPair = call { it.newToken() }

    override suspend fun deviceKey(): ByteArray = call { it.deviceKey() }

    /**
     * Hands the relay URL, group id and token to the core in one call.
     */
    override suspend fun configureRelay(relayUrl: String, groupId: String, token: String) =
        call { it.configureRelay(relayUrl, groupId, token) }

    override suspend fun joinRequest(): String = call { it.joinRequest() }

    override suspend fun joinRequestDevice(request: String): String =
        call { it.joinRequestDevice(request) }

    /**
     * The token may be null, and the core receives it as is.
     */
    override suspend fun admitDevice(request: String, token: String?): String =
        call { it.admitDevice(request, token) }

    /**
     * The join payload is a String, just like the join request produced and inspected above.
     */
    override suspend fun join(payload: String) = call { it.join(payload) }
}
