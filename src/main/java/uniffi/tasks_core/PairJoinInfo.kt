package uniffi.tasks_core

/**
 * Everything the scanner needs to join a pairing.
 */
data class PairJoinInfo(
    var `relayUrl`: kotlin.String, 
    var `mailboxId`: kotlin.String, 
    var `writeToken`: kotlin.String, 
    /**
     * The PAKE seed, or `null` when the pairing has none.
     */
    var `pakeJoin`: kotlin.ByteArray?, 
    /**
     * The committed PAKE message the scanner sends.
     */
    var `commit`: kotlin.ByteArray
) {
    /**
     * Empty companion allows extensions; generated equality compares pakeJoin and commit by array
     * reference.
     */
    companion object
}
