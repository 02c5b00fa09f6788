/*
 * Value type pairing a vault device id with a waitingFor list of strings.
 */
package dev.tasks.app.sync

data class UnpairBlocked(val vaultDeviceId: String, val waitingFor: List<String>)
