package dev.tasks.app.ui.settings

import dev.tasks.app.sync.SyncSummary

/**
 * The defaults give an empty deleted section and a no-op restore, so callers can leave both out.
 */
data class SyncUi(
    val summary: SyncSummary,
    val onSyncNow: () -> Unit,
    /** Server-deleted lists. */
    val deleted: List<DeletedListUi> = emptyList(),
    /** Restore the given deleted list. */
    val onRestore: (String) -> Unit = {},
)
