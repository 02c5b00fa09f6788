package uniffi.tasks_core

/**
 * What the caller needs to publish a recovery bundle.
 */
data class RecoverySeed(
    var deviceId: kotlin.String, 
    /** Signing seed for the recovery identity. */
    var signingSeed: kotlin.ByteArray, 
    var wrappingSecret: kotlin.ByteArray, 
    var token: kotlin.String
)
