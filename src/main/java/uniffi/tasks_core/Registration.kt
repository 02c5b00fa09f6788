/*
 * Mutable record of a device ID, key bytes, token hash and relay member; data-class equality
 * compares the arrays by reference, not content.
 */
package uniffi.tasks_core

data class Registration (
    var deviceId: kotlin.String, 
    var deviceKey: kotlin.ByteArray, 
    var tokenHash: kotlin.ByteArray, 
    var relayMember: kotlin.String
) {
    public companion object
}
