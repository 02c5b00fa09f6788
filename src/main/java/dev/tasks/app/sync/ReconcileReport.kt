package dev.tasks.app.sync

/**
 * What a reconcile pass did. Each list names the ids the pass handled in that
 * way; [installed] pairs each installed id with its version.
 */
data class ReconcileReport(
    val recorded: List<String> = emptyList(),
    val skipped: List<String> = emptyList(),
    val installed: List<Pair<String, ULong>> = emptyList(),
    val requested: List<String> = emptyList(),
    val cleared: List<String> = emptyList(),
    val admitted: List<String> = emptyList(),
    val joined: List<String> = emptyList(),
    val failures: List<String> = emptyList(),
    /** Recovery report of this pass, or null when there is none. */
    val recovery: KeeperReport? = null,
    val again: Boolean = false,
    /** Lists cut off during this pass. */
    val cutOff: List<String> = emptyList(),
)
