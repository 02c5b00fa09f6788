@file:JvmName("TasksKt")

package dev.tasks.app.data

import uniffi.tasks_core.DeviceRecord

/** The ids of this member's devices, recovery devices excluded. */
fun ownMemberDeviceIds(devices: List<DeviceRecord>, me: String): List<String> {
    // An unknown me yields an empty list rather than an error.
    val memberId = devices.firstOrNull { it.deviceId == me }?.memberId ?: return emptyList()
    // The result includes me itself.
    return devices.filter { it.memberId == memberId && !it.recovery }.map { it.deviceId }
}
