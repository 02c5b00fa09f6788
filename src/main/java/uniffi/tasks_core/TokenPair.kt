package uniffi.tasks_core

/**
 * A relay token and its hash.
 */
data class TokenPair (
    var `token`: kotlin.String, 
    var `tokenHash`: kotlin.ByteArray
) {
    
    /**
     * tokenHash is a ByteArray, so data-class equals and hashCode compare it by reference.
     */
    companion object
}
