/*
 * Value type holding a vault device id, a step name and error text.
 */
package dev.tasks.app.sync

data class UnpairFailure(val vaultDeviceId: String, val step: String, val error: String)
