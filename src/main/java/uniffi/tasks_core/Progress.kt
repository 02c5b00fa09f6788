package uniffi.tasks_core

/**
 * Done/total counts.
 */
data class Progress(
    var done: kotlin.UInt,
    var total: kotlin.UInt
)
