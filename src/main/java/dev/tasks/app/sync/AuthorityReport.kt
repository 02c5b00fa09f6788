package dev.tasks.app.sync

/**
 * The outcome of one submission sweep.
 */
data class AuthorityReport(
    /** Labels of entries that were sent. */
    val sent: List<String> = emptyList(),
    /** What held an entry back from the sweep. */
    val failures: List<String> = emptyList(),
)
