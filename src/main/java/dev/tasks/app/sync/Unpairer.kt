package dev.tasks.app.sync

import uniffi.tasks_core.Role
import uniffi.tasks_core.VaultDevice

const val RECHECK_STEP = "readmitted"

const val VAULT_GROUP = "vault"

/** Whether [role] is an owner or an admin. */
fun isAdminRole(role: Role?): Boolean = role == Role.OWNER || role == Role.ADMIN

/** Whether a vault record is a device whose unpair has completed. */
fun isUnpaired(device: VaultDevice): Boolean = device.unpair?.unpaired == true

/**
 * The other devices whose record still holds [listId] and has no unpair
 * recorded, whether finished or in progress.
 */
fun holdersOf(listId: String, devices: List<VaultDevice>): List<String> = devices
    .filter { !it.thisDevice && it.unpair == null && (listId in it.holds) }
    .map { it.vaultDeviceId }
