package dev.tasks.app.sync

/** One of the vault's other devices, as the recovery screens list it: its vault device id and name. */
data class DeviceRow(val id: String, val name: String)
