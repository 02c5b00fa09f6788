package dev.tasks.app.sync

/** What one sweep did. */
data class KeeperReport(
    val created: Boolean = false,
    val registered: List<String> = emptyList(),
    val retired: List<String> = emptyList(),
    val revoked: List<String> = emptyList(),
    val uploaded: Int = 0,
    val deleted: Int = 0,
    val failures: List<String> = emptyList(),
)
