@file:JvmName("VaultHolderKt")

package dev.tasks.app.data

import uniffi.tasks_core.DeviceRecord

/**
 * Whether [devices] include a device other than [me] that is not a recovery device.
 */
fun hasOtherDevices(devices: List<DeviceRecord>, me: String): Boolean =
    devices.any { it.deviceId != me && !it.recovery }
