package dev.tasks.app.data

/**
 * Outcome of the startup key bootstrap. [Locked] never reformats, resets,
 * recreates empty data over a surviving store, or exposes any key bytes.
 */
sealed interface UnlockResult {
    /** The stores are open; the app may proceed. */
    data object Ready : UnlockResult

    /** The stores could not be opened. */
    data object Locked : UnlockResult
}
