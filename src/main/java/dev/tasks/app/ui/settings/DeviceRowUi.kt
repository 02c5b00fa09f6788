package dev.tasks.app.ui.settings

/** A paired device in the settings list. */
data class DeviceRowUi(
    val id: String,
    val name: String,
    /** This is the device the app runs on. */
    val thisDevice: Boolean,
    /** An un-pair for this device is currently running. */
    val unpairing: Boolean,
)
