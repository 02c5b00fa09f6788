/*
 * Restores a deleted list row, reporting a failed restore through markFailed.
 */
package dev.tasks.app.ui.settings

import androidx.compose.runtime.MutableState

internal suspend fun restoreRow(ui: ListsUi, row: ListRowUi, problem: MutableState<String?>) {
        if (ui.restoreInCore(row.id).isFailure) markFailed(problem, "restore")
    }
