package uniffi.tasks_core

/**
 * Pending blobs for one member.
 */
data class OutgoingBlobs(
    var `log`: List<kotlin.ByteArray>, 
    var `data`: kotlin.ByteArray?, 
    var `ticket`: PushTicketRecord, 
    /**
     * Retry cap reached.
     */
    var `stuck`: kotlin.Boolean
) {
    /**
     * Generated equals and hashCode compare log and data arrays by identity.
     */
    companion object
}
