package dev.tasks.app.ui.settings

/** Device management in settings: the paired devices, messages and un-pair actions. */
data class DevicesUi(
    val rows: List<DeviceRowUi>,
    val messages: List<String>,
    val unpair: (deviceId: String) -> Unit,
    /** This device was un-paired. */
    val unpaired: Boolean = false,
    /** Devices whose un-pair was refused. */
    val blockers: List<DeviceRowUi> = emptyList(),
    /** Adds a device again; null when not offered. */
    val addDevice: (() -> Unit)? = null,
    /** Pairs with another device; null when not offered. */
    val pairWithOther: (() -> Unit)? = null,
)
