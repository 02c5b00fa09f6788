package uniffi.tasks_core

/**
 * A parsed link carried by a scanned QR or pasted link: either a
 * group invite or a device pairing.
 */
sealed class ParsedLink {
    
    /**
     * Group invite: the list's mailbox.
     */
    data class Invite(
        val `mailboxId`: kotlin.String, 
        val `listId`: kotlin.String
    ) : ParsedLink() {
        companion object
    }
    
    /**
     * Pair init: the pairing issuer's own mailbox.
     */
    data class Pair(
        val `mailboxId`: kotlin.String
    ) : ParsedLink() {
        companion object
    }
    

    
    /**
     * Sealed, so a when over ParsedLink is exhaustive with just the Invite and Pair branches.
     */
    companion object
}
