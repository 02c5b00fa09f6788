package uniffi.tasks_core

/**
 * Mailbox invite link and its lifecycle stage.
 */
data class OpenInvite(
    var `mailboxId`: String, 
    var `link`: String, 
    var `writeHash`: kotlin.ByteArray, 
    var `stage`: InviteStage, 
    /**
     * The device id this invite registered, used for revoking it.
     */
    var `revokeDevice`: kotlin.String?, 
    var `kind`: InviteKind, 
    /**
     * The code setup for this invite, if known.
     */
    var `codeSetup`: CodeSetup? = null, 
    /**
     * The bare invite code, if known.
     */
    var `code`: kotlin.String? = null
) {
    /**
     * Empty companion lets callers attach OpenInvite.Companion extensions. Generated equals
     * compares writeHash by array identity, not content.
     */
    companion object
}
