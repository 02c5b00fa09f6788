package dev.tasks.app.sync

/**
 * What an unpair run did.
 *
 * Every field defaults to empty, and [recoveryRotated] to false.
 */
data class UnpairReport(
    val unpaired: List<String> = emptyList(),
    val marked: List<String> = emptyList(),
    val left: List<String> = emptyList(),
    val failures: List<UnpairFailure> = emptyList(),
    val blocked: List<UnpairBlocked> = emptyList(),
    val unreachable: List<String> = emptyList(),
    val unmapped: List<String> = emptyList(),
    val recoveryRotated: Boolean = false
)
