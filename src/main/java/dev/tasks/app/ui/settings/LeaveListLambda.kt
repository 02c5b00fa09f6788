/*
 * Leaves a shared list through ui.shared, clearing or setting the problem message by the result.
 */
package dev.tasks.app.ui.settings

import androidx.compose.runtime.MutableState

internal suspend fun leaveList(ui: ListsUi, pending: ListRowUi,
    problem: MutableState<String?>) {
    val result = ui.shared(pending.id)
    problem.value = if (result.isSuccess) null else "Couldn't leave the list"
}
