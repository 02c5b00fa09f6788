package dev.tasks.app.sync

/**
 * What creating the relay account returns: [Created] carries the signatures.
 */
sealed interface CreateResult {
    /**
     * Entries may be null, and equality compares the arrays by reference, not content.
     */
    data class Created(val signatures: List<ByteArray?>) : CreateResult

    data object Exists : CreateResult
    data object TicketRefused : CreateResult
    data object PermissionRefused : CreateResult
}
