/*
 * Declares suspend operations for listing, adding and retiring recovery devices, and for reading
 * and confirming pending revocations by device id.
 */
package dev.tasks.app.sync

import uniffi.tasks_core.RecoveryRegistration
import uniffi.tasks_core.RecoverySeed

interface RecoveryDevicesPort {
  suspend fun recoveryDevices(): List<String>

  suspend fun addRecoveryDevice(seed: RecoverySeed): RecoveryRegistration

  suspend fun pendingRevokes(): List<String>

  suspend fun confirmRevoked(deviceId: String)

  suspend fun retireRecoveryDevices(keep: String?): List<String>
}
