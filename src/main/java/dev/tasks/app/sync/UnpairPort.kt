/*
 * Suspending operations that report this device's role, list active and own member device ids,
 * read a device's unpair status, rotate keys and unpair a device.
 */
package dev.tasks.app.sync

import uniffi.tasks_core.Role
import uniffi.tasks_core.UnpairStatus

interface UnpairPort {
    suspend fun myRole(): Role
    suspend fun activeDeviceIds(): List<String>
    suspend fun unpairStatus(deviceId: String): UnpairStatus
    suspend fun rotateKeys(): ULong
    suspend fun unpairDevice(deviceId: String)
    suspend fun ownMemberDeviceIds(): List<String>
}
