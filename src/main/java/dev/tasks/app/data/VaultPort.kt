/*
 * Gathers the sync, pairing, unpairing, recovery-device and signup-code surfaces into one
 * interface, together with vault-level operations on lists, groups, recovery and uploaded blobs.
 * Every member declared here suspends and is abstract, so an implementation must provide each of
 * them plus those of the five inherited interfaces. The interface itself enforces no order of
 * calls.
 */
package dev.tasks.app.data

import dev.tasks.app.sync.PairingPort
import dev.tasks.app.sync.RecoveryDevicesPort
import dev.tasks.app.sync.SignupCodes
import dev.tasks.app.sync.SyncPort
import dev.tasks.app.sync.UnpairPort
import uniffi.tasks_core.GroupStart
import uniffi.tasks_core.RecoverySeed
import uniffi.tasks_core.RecoveryStale
import uniffi.tasks_core.RecoveryUploads
import uniffi.tasks_core.RecoveryView
import uniffi.tasks_core.TasksCore
import uniffi.tasks_core.Upload
import uniffi.tasks_core.UploadedBlob
import uniffi.tasks_core.VaultDevice
import uniffi.tasks_core.VaultList
import uniffi.tasks_core.VaultRequest

/**
 * The vault surface.
 */
interface VaultPort : SyncPort, PairingPort, UnpairPort, RecoveryDevicesPort, SignupCodes {
    suspend fun openOn(): String?
    suspend fun setOpenOn(value: String)
    suspend fun recordList(list: OpenList)
    suspend fun vaultLists(): List<VaultList>
    /**
     * setPassword yields an Upload value while removePassword yields a String, so callers handle
     * the two results differently.
     */
    suspend fun setPassword(password: String): Upload
    suspend fun removePassword(): String
    suspend fun unpairInProgress(): Boolean
    suspend fun markGroupDone(vaultDeviceId: String, group: String)
    /**
     * epoch is an unsigned 64-bit value, so callers must supply a ULong.
     */
    suspend fun startGroup(vaultDeviceId: String, group: String, epoch: ULong): GroupStart
    suspend fun markRecovering(on: Boolean)
    suspend fun markGroupUnreachable(vaultDeviceId: String, listId: String)
    suspend fun recoveringDevices(): List<String>
    suspend fun markRevoked(vaultDeviceId: String, listId: String, listDeviceId: String)
    suspend fun recoveryRotationDue(): Boolean
    suspend fun noteDevice(name: String)
    /**
     * uploadedBlobs and setUploadedBlobs read and replace a list of UploadedBlob, and staleDeleted
     * takes the same type, while retiredLocators and retiredDeleted exchange plain String
     * locators.
     */
    suspend fun staleDeleted(blobs: List<UploadedBlob>)
    suspend fun retiredLocators(): List<String>
    suspend fun retiredDeleted(locators: List<String>)
    suspend fun uploadedBlobs(): List<UploadedBlob>
    suspend fun setUploadedBlobs(blobs: List<UploadedBlob>)
    /**
     * Returns a TasksCore handle for the given directory, which is passed as a String path rather
     * than the File that VaultOpener takes.
     */
    suspend fun openRecoveryListHost(dir: String, listId: String): TasksCore
    suspend fun recoverySeed(): RecoverySeed?
    suspend fun listRecoverySeed(listId: String): RecoverySeed?
    suspend fun recovery(): RecoveryView?
    suspend fun joinVault(payload: String)
    suspend fun createRecovery(): RecoveryUploads
    suspend fun recoveryUploads(): RecoveryUploads
    suspend fun confirmRecovery(generation: UInt, vaultId: String)
    suspend fun recoveryJoinToken(): String
    suspend fun requests(): List<VaultRequest>
    suspend fun devices(): List<VaultDevice>
    suspend fun answer(listId: String, vaultDeviceId: String, payload: String)
    suspend fun mapDevice(vaultDeviceId: String, listId: String, listDeviceId: String?)
    suspend fun clearRequest(listId: String, vaultDeviceId: String)
    suspend fun recoveryStale(): RecoveryStale
    suspend fun request(listId: String, request: String, token: String?)
    suspend fun vaultJoinRequest(): String
    suspend fun startUnpair(vaultDeviceId: String)
}
