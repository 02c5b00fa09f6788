/*
 * Groups six nullable byte-array slots. The two pake slots default to null, so callers may leave
 * them out.
 */
package uniffi.tasks_core

public data class MailboxSlots (
    var `commit`: kotlin.ByteArray?, 
    var `key`: kotlin.ByteArray?, 
    var `reveal`: kotlin.ByteArray?, 
    var `payload`: kotlin.ByteArray?, 
    var `pakeHost`: kotlin.ByteArray? = null, 
    var `pakeJoin`: kotlin.ByteArray? = null)   {
    
    companion object
}
