package uniffi.tasks_core

/**
 * A blinded request, and the secret needed to unblind the response.
 */
data class BlindRequest (
    var `blinded`: kotlin.ByteArray, 
    var `secret`: kotlin.ByteArray
) {
    /**
     * equals and hashCode compare blinded and secret by array identity, not by their bytes.
     */
    companion object
}
