/*
 * Declares the synchronous operations one tasks core object exposes: tasks, categories,
 * attachments, members and roles, sync pages and snapshots, key epochs, invites, device pairing
 * and a vault. None of the methods is suspend, so each call blocks until it returns. Ids and dates
 * travel as Strings, counters and epochs as unsigned ULong or UInt, and binary payloads as
 * ByteArray. Types link methods: vaultOpenRecoveryListHost returns a TasksCore that
 * vaultRecordList accepts, and MailboxSlots feeds inviteStep, pairingJoinStep and
 * pairingJoinFinish. The interface itself enforces no call order.
 */
package uniffi.tasks_core

interface TasksCoreInterface {
    
    fun `activeDevices`(): List<DeviceRecord>
    
    /**
     * addAttachment and replaceAttachmentFile both take a NewAttachment plus a `now` String
     * supplied by the caller.
     */
    fun `addAttachment`(`taskId`: kotlin.String, `attachment`: NewAttachment, `now`: kotlin.String)
    
    fun `addCategory`(`name`: kotlin.String): kotlin.String
    
    /**
     * Needs a non-null RecoverySeed, while vaultRecoverySeed and vaultListRecoverySeed return
     * nullable ones, so a null must be handled before passing their result here.
     */
    fun `addRecoveryDevice`(`identitySeed`: RecoverySeed): RecoveryRegistration
    
    /**
     * Title and today are required; categoryId, due and parentId may each be null, and a String
     * comes back.
     */
    fun `addTask`(`title`: kotlin.String, `categoryId`: kotlin.String?, `due`: kotlin.String?, `parentId`: kotlin.String?, `today`: kotlin.String): kotlin.String
    
    /**
     * The token is optional here, as in vaultRequest, and the request is a plain String of the
     * same type joinRequestDevice returns.
     */
    fun `admitDevice`(`request`: kotlin.String, `token`: kotlin.String?): kotlin.String
    
    /**
     * applyLog and applyPage share one signature: a raw ByteArray in, an ApplyReport out.
     */
    fun `applyLog`(`page`: kotlin.ByteArray): ApplyReport
    
    fun `applyPage`(`page`: kotlin.ByteArray): ApplyReport
    
    /**
     * `covers` and `uploadedAt` are both unsigned 64-bit, so neither can be negative.
     */
    fun `applySnapshot`(`covers`: kotlin.ULong, `uploadedAt`: kotlin.ULong, `bytes`: kotlin.ByteArray): ApplyReport
    
    /**
     * month is a UByte, so it can only hold 0 to 255, while year is a signed Int.
     */
    fun `calendarMonth`(`today`: kotlin.String, `year`: kotlin.Int, `month`: kotlin.UByte, `mine`: kotlin.Boolean): CalendarMonth
    
    fun `categories`(): List<CategoryInfo>
    
    fun `categoryTaskCount`(`id`: kotlin.String): kotlin.UInt
    
    fun `clearRemovedMark`()
    
    fun `completeTask`(`id`: kotlin.String, `today`: kotlin.String)
    
    fun `configureRelay`(`relayUrl`: kotlin.String, `groupId`: kotlin.String, `token`: kotlin.String)
    
    fun `confirmAckSent`()
    
    /**
     * seqs is a list of ULong values, the same type logHighWater returns.
     */
    fun `confirmPushed`(`ticket`: PushTicketRecord, `seqs`: List<kotlin.ULong>)
    
    fun `confirmRevoked`(`deviceId`: kotlin.String)
    
    fun `confirmSnapshot`(`covers`: kotlin.ULong)
    
    /**
     * Takes a Boolean but returns the same OpenInvite type as createInvite and openInvites.
     */
    fun `createDevicePairing`(`code`: kotlin.Boolean): OpenInvite
    
    fun `createInvite`(): OpenInvite
    
    fun `defaultDue`(`today`: kotlin.String): kotlin.String
    
    fun `deleteCategory`(`id`: kotlin.String)
    
    fun `deleteList`()
    
    fun `deleteTask`(`id`: kotlin.String)
    
    fun `deviceKey`(): kotlin.ByteArray
    
    fun `dropInvite`(`mailboxId`: kotlin.String)
    
    fun `exportSnapshot`(): kotlin.ByteArray
    
    /**
     * Both file queries take a List<RelayFile> and return Strings; only filesToSweep also needs a
     * `now` String.
     */
    fun `filesToRestore`(`relayFiles`: List<RelayFile>): List<kotlin.String>
    
    fun `filesToSweep`(`relayFiles`: List<RelayFile>, `now`: kotlin.String): List<kotlin.String>
    
    /**
     * Epochs are ULong throughout: heldEpochs lists them, installEpoch takes one with its key
     * bytes, and rotateKeys and sealingEpoch each return one.
     */
    fun `heldEpochs`(): List<kotlin.ULong>
    
    fun `installEpoch`(`epoch`: kotlin.ULong, `key`: kotlin.ByteArray)
    
    /**
     * inviteAbandon through inviteStep are each keyed by a mailboxId String, as is dropInvite.
     */
    fun `inviteAbandon`(`mailboxId`: kotlin.String): Abandoned
    
    fun `inviteAdmit`(`mailboxId`: kotlin.String)
    
    fun `inviteHeld`(`mailboxId`: kotlin.String)
    
    fun `inviteMailboxCreated`(`mailboxId`: kotlin.String)
    
    fun `invitePayload`(`mailboxId`: kotlin.String, `signupCode`: kotlin.String): kotlin.ByteArray
    
    fun `inviteRegistration`(`mailboxId`: kotlin.String): Registration
    
    fun `inviteSealSignupPass`(`mailboxId`: kotlin.String, `pass`: kotlin.String): kotlin.ByteArray
    
    /**
     * Takes the same MailboxSlots type as the pairing join calls but returns a HostStep rather
     * than a JoinStep.
     */
    fun `inviteStep`(`mailboxId`: kotlin.String, `slots`: MailboxSlots): HostStep
    
    fun `join`(`payload`: kotlin.String)
    
    fun `joinRequest`(): kotlin.String
    
    fun `joinRequestDevice`(`request`: kotlin.String): kotlin.String
    
    fun `joinVault`(`payload`: kotlin.String)
    
    fun `leaveList`()
    
    /**
     * Every open store has list information, so callers read its fields directly.
     */
    fun `listInfo`(): ListInfo
    
    fun `logHighWater`(): kotlin.ULong
    
    fun `logUnechoed`(): kotlin.Boolean
    
    fun `markRemoved`()
    
    fun `markRemovedByVault`()
    
    fun `members`(): List<MemberInfo>
    
    fun `myRelayMember`(): kotlin.String?
    
    fun `myRole`(): Role
    
    fun `newToken`(): TokenPair
    
    fun `noteRelaySnapshotCovers`(`covers`: kotlin.ULong)
    
    fun `openInvites`(): List<OpenInvite>
    
    fun `pairingCode`(`mailboxId`: kotlin.String, `nameplate`: kotlin.String): kotlin.String
    
    fun `pairingJoinCancel`()
    
    fun `pairingJoinFinish`(`slots`: MailboxSlots)
    
    /**
     * Unlike the two start calls, this may return null instead of a PairJoinInfo.
     */
    fun `pairingJoinPending`(): PairJoinInfo?
    
    fun `pairingJoinStart`(`link`: kotlin.String, `deviceName`: kotlin.String): PairJoinInfo
    
    /**
     * The code-based start needs the relay URL, mailbox, write token and pakeHost bytes passed in
     * explicitly, where pairingJoinStart takes only a link and a device name.
     */
    fun `pairingJoinStartCode`(`relayUrl`: kotlin.String, `code`: kotlin.String, `mailboxId`: kotlin.String, `writeToken`: kotlin.String, `pakeHost`: kotlin.ByteArray, `deviceName`: kotlin.String): PairJoinInfo
    
    fun `pairingJoinStep`(`slots`: MailboxSlots): JoinStep
    
    fun `pendingRevokes`(): List<kotlin.String>
    
    fun `recoveryDevices`(): List<kotlin.String>
    
    fun `relayMember`(`memberId`: kotlin.String): kotlin.String?
    
    fun `relayToken`(): kotlin.String?
    
    fun `removeAttachment`(`taskId`: kotlin.String, `attachmentId`: kotlin.String, `now`: kotlin.String)
    
    fun `removeMember`(`memberId`: kotlin.String)
    
    fun `removed`(): kotlin.Boolean
    
    /**
     * Rename a category.
     */
    fun `renameCategory`(`id`: kotlin.String, `name`: kotlin.String)
    
    fun `renameList`(`name`: kotlin.String)
    
    fun `reopenTask`(`id`: kotlin.String)
    
    fun `replaceAttachmentFile`(`taskId`: kotlin.String, `attachmentId`: kotlin.String, `attachment`: NewAttachment, `now`: kotlin.String)
    
    fun `restoreCategory`(`id`: kotlin.String)
    
    fun `restoreList`()
    
    fun `restoreTask`(`id`: kotlin.String)
    
    /**
     * Takes the expected and previous assignee values and reports its outcome as a Boolean;
     * previous may be null.
     */
    fun `restoreTaskAssignee`(`taskId`: kotlin.String, `expected`: kotlin.String, `previous`: kotlin.String?): kotlin.Boolean
    
    fun `retireRecoveryDevices`(`keep`: kotlin.String?): List<kotlin.String>
    
    fun `rotateKeys`(): kotlin.ULong
    
    fun `rotationDue`(): RotationDue
    
    fun `sealingEpoch`(): kotlin.ULong
    
    fun `setMyName`(`name`: kotlin.String)
    
    fun `setRole`(`memberId`: kotlin.String, `role`: Role)
    
    fun `setSyncPaused`(`paused`: kotlin.Boolean)
    
    fun `setTaskAssignee`(`taskId`: kotlin.String, `memberId`: kotlin.String?)
    
    fun `setTaskDue`(`id`: kotlin.String, `due`: kotlin.String?)
    
    fun `snapshotJson`(): kotlin.String
    
    /**
     * Takes the same nullable memberId as setTaskAssignee but also returns a nullable String.
     */
    fun `swapTaskAssignee`(`taskId`: kotlin.String, `memberId`: kotlin.String?): kotlin.String?
    
    fun `syncInfo`(): SyncInfo
    
    fun `syncPaused`(): kotlin.Boolean
    
    /**
     * The ByteArray result is nullable, so null has to be handled before use.
     */
    fun `takeAck`(): kotlin.ByteArray?
    
    fun `takeOutbox`(): OutgoingBlobs
    
    /**
     * Nullable like takeAck, whereas takeOutbox declares a non-null OutgoingBlobs.
     */
    fun `takeSnapshot`(): OutgoingSnapshot?
    
    fun `task`(`id`: kotlin.String): TaskDetail?
    
    fun `taskExists`(`id`: kotlin.String): kotlin.Boolean
    
    fun `taskList`(`today`: kotlin.String, `filter`: ListFilter): TaskList
    
    fun `transferOwner`(`memberId`: kotlin.String)
    
    fun `unpairDevice`(`deviceId`: kotlin.String)
    
    fun `unpairStatus`(`deviceId`: kotlin.String): UnpairStatus
    
    fun `updateTask`(`id`: kotlin.String, `edit`: TaskEdit)
    
    fun `vaultAccount`(): AccountRecord
    
    fun `vaultAccountDeleted`(): kotlin.Boolean
    
    /**
     * The public key here and the signature from vaultSignAccountNonce are both raw ByteArrays.
     */
    fun `vaultAccountPublicKey`(): kotlin.ByteArray
    
    fun `vaultAddPasses`(`passes`: List<kotlin.String>)
    
    fun `vaultAnswer`(`listId`: kotlin.String, `vaultDeviceId`: kotlin.String, `payload`: kotlin.String)
    
    fun `vaultClearRequest`(`listId`: kotlin.String, `vaultDeviceId`: kotlin.String)
    
    fun `vaultClearPasses`()
    
    fun `vaultConfirmRecovery`(`generation`: kotlin.UInt, `vaultId`: kotlin.String)
    
    /**
     * vaultCreateRecovery and vaultRecoveryUploads return the same RecoveryUploads type.
     */
    fun `vaultCreateRecovery`(): RecoveryUploads
    
    fun `vaultDeletingAcks`(): List<kotlin.String>
    
    fun `vaultDeletingSeen`(): kotlin.ByteArray?
    
    fun `vaultDeletion`(): Deletion
    
    fun `vaultDevices`(): List<VaultDevice>
    
    /**
     * May return null, while verifyTombstone needs a non-null ByteArray, so a null must be handled
     * between the two calls.
     */
    fun `vaultFinalLog`(): kotlin.ByteArray?
    
    fun `vaultJoinRequest`(): kotlin.String
    
    fun `vaultListRecoverySeed`(`listId`: kotlin.String): RecoverySeed?
    
    fun `vaultLists`(): List<VaultList>
    
    /**
     * listDeviceId is nullable here but required in vaultMarkRevoked.
     */
    fun `vaultMapDevice`(`vaultDeviceId`: kotlin.String, `listId`: kotlin.String, `listDeviceId`: kotlin.String?)
    
    fun `vaultMarkGroupDone`(`vaultDeviceId`: kotlin.String, `group`: kotlin.String)
    
    fun `vaultMarkGroupUnreachable`(`vaultDeviceId`: kotlin.String, `listId`: kotlin.String)
    
    fun `vaultMarkRecovering`(`on`: kotlin.Boolean)
    
    fun `vaultMarkRevoked`(`vaultDeviceId`: kotlin.String, `listId`: kotlin.String, `listDeviceId`: kotlin.String)
    
    fun `vaultNoteDevice`(`name`: kotlin.String)
    
    fun `vaultOpenOn`(): kotlin.String?
    
    fun `vaultOpenRecoveryListHost`(`dir`: kotlin.String, `listId`: kotlin.String): TasksCore
    
    /**
     * The pass count is a UInt; vaultTakePass can return null.
     */
    fun `vaultPassCount`(): kotlin.UInt
    
    fun `vaultPostDeleted`()
    
    fun `vaultPostDeleting`(): kotlin.ByteArray?
    
    fun `vaultPostDeletingAck`()
    
    fun `vaultRecordList`(`list`: TasksCore)
    
    fun `vaultRecoveringDevices`(): List<kotlin.String>
    
    fun `vaultRecovery`(): RecoveryView?
    
    fun `vaultRecoveryJoinToken`(): kotlin.String
    
    fun `vaultRecoveryRotationDue`(): kotlin.Boolean
    
    fun `vaultRecoverySeed`(): RecoverySeed?
    
    fun `vaultRecoveryStale`(): RecoveryStale
    
    fun `vaultRecoveryUploads`(): RecoveryUploads
    
    fun `vaultRemovePassword`(): kotlin.String
    
    fun `vaultRequest`(`listId`: kotlin.String, `request`: kotlin.String, `token`: kotlin.String?)
    
    fun `vaultRequests`(): List<VaultRequest>
    
    /**
     * Takes the same List<String> shape that vaultRetiredLocators returns.
     */
    fun `vaultRetiredDeleted`(locators: List<kotlin.String>)
    
    fun `vaultRetiredLocators`(): List<kotlin.String>
    
    fun `vaultSetAccount`(`account`: AccountRecord)
    
    /**
     * vaultSetDeletion and vaultDeletion share the Deletion type, as vaultSetAccount and
     * vaultAccount share AccountRecord.
     */
    fun `vaultSetDeletion`(`deletion`: Deletion)
    
    /**
     * The value may be null, matching the nullable String vaultOpenOn returns.
     */
    fun `vaultSetOpenOn`(`value`: kotlin.String?)
    
    fun `vaultSetPassword`(`password`: kotlin.String): Upload
    
    fun `vaultSetSignupCode`(`code`: kotlin.String?)
    
    /**
     * vaultSetUploadedBlobs, vaultStaleDeleted and vaultUploadedBlobs all use List<UploadedBlob>.
     */
    fun `vaultSetUploadedBlobs`(`blobs`: List<UploadedBlob>)
    
    fun `vaultSignAccountNonce`(`nonce`: kotlin.ByteArray): kotlin.ByteArray
    
    fun `vaultSignupCode`(): kotlin.String?
    
    fun `vaultStaleDeleted`(`blobs`: List<UploadedBlob>)
    
    fun `vaultStartGroup`(`vaultDeviceId`: kotlin.String, `group`: kotlin.String, `epoch`: kotlin.ULong): GroupStart
    
    fun `vaultStartUnpair`(`vaultDeviceId`: kotlin.String)
    
    fun `vaultTakePass`(): kotlin.String?
    
    fun `vaultUnpairInProgress`(): kotlin.Boolean
    
    fun `vaultUploadedBlobs`(): List<UploadedBlob>
    
    fun `verifyTombstone`(`finalLog`: kotlin.ByteArray): kotlin.Boolean
    
    /**
     * An empty companion object lets extension functions be declared on
     * TasksCoreInterface.Companion.
     */
    companion object
}
