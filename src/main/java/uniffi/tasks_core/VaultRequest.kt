/*
 * Mutable record pairing a list id and a vault device id with request text, a token and a nullable
 * payload.
 */
package uniffi.tasks_core

data class VaultRequest(
    var `listId`: kotlin.String,
    var `vaultDeviceId`: kotlin.String,
    var `request`: kotlin.String,
    var `token`: kotlin.String,
    var `payload`: kotlin.String?
)
{
    companion object
}
