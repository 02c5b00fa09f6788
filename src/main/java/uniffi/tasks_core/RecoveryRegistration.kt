package uniffi.tasks_core

/** What to reserve on the relay. */
data class RecoveryRegistration(
    /** Device id. */
    var deviceId: kotlin.String, 
    /** Device public key. */
    var deviceKey: kotlin.ByteArray, 
    /** Hash of the registration token. */
    var tokenHash: kotlin.ByteArray, 
    /** Owning member id. */
    var relayMember: kotlin.String
)
