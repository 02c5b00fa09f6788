/*
 * Turns the per-list owner picks into DeletionPick values and passes them, with the other states,
 * to toCode.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.NextOwnerChoice
import uniffi.tasks_core.DeletionPick

internal suspend fun submitPicks(
	choices: MutableState<List<NextOwnerChoice>>,
	picks: MutableState<Map<String, String>>,
	chosen: MutableState<List<DeletionPick>>,
	email: MutableState<String>,
	typedEmail: MutableState<Boolean>,
	step: MutableState<DeleteStep>,
	control: DeleteAccountControl,
	code: MutableState<String>,
	error: MutableState<String>,
) {
	// The result follows the order of the offered choices, not the map's order.
	val offered = choices.value.map { it.listId }
	val byList = picks.value
	val final = ArrayList<DeletionPick>()
	for (listId in offered) {
		// Every offered list must have a pick.
		val pickedName = byList.getValue(listId)
		final.add(DeletionPick(listId, pickedName))
	}
	toCode(chosen, email, typedEmail, step, control, code, error, final)
}
