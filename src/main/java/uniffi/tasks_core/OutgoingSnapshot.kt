package uniffi.tasks_core

/**
 * A signed checkpoint attached to outgoing blobs.
 */
data class OutgoingSnapshot(
    /**
     * Author seq through which [bytes] have applied.
     */
    var `covers`: kotlin.ULong, 
    /**
     * The signed checkpoint bytes.
     */
    var `bytes`: kotlin.ByteArray, 
    /**
     * The signature over [bytes].
     */
    var `signature`: kotlin.ByteArray
) {
    /**
     * Equality compares bytes and signature by array reference, so equal copies differ.
     */
    companion object
}
