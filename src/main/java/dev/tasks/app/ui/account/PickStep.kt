/*
 * Turns each list's selected owner into a DeletionPick, submits them through pick, then calls
 * keepGoing.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

import dev.tasks.app.sync.NextOwnerChoice

import uniffi.tasks_core.DeletionPick

internal suspend fun DeleteAccountControl.pickStep(
    chosen: List<NextOwnerChoice>,
    picks: MutableState<Map<String, String>>,
) {
    // getValue throws if a list id has no entry in picks.
    val picked = chosen.map { DeletionPick(it.listId, picks.value.getValue(it.listId)) }
    pick(picked)
    keepGoing()
}
