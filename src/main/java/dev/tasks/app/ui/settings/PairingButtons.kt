/*
 * Holds two boolean flags, one for each pairing action.
 */
package dev.tasks.app.ui.settings

data class PairingButtons(
    val addDevice: Boolean,
    val pairWithOther: Boolean,
)
