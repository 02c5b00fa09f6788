package uniffi.tasks_core

/**
 * What the UI needs to render the setup screen: the words, and whether a
 * password bundle exists.
 */
data class RecoveryView(
    var generation: kotlin.UInt, 
    /** Full words, display order. */
    var words: List<kotlin.String>, 
    var vaultId: kotlin.String, 
    var hasPassword: kotlin.Boolean, 
    var createdByMe: kotlin.Boolean, 
    /** Whether the phrase is confirmed to have been recorded on *this* device. */
    var confirmedHere: kotlin.Boolean
)
