/*
 * Checks the typed password, then routes the deletion flow. If choices returns lists, they are
 * stored and preselected and the flow moves to the pick step; otherwise toCode continues with no
 * picks.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

import dev.tasks.app.sync.NextOwnerChoice

import uniffi.tasks_core.DeletionPick

internal suspend fun DeleteAccountControl.passwordStep(
    password: MutableState<String>,
    error: MutableState<String>,
    chosen: MutableState<List<DeletionPick>>,
    email: MutableState<String>,
    typedEmail: MutableState<Boolean>,
    step: MutableState<DeleteStep>,
    code: MutableState<String>,
    choices: MutableState<List<NextOwnerChoice>>,
    picks: MutableState<Map<String, String>>,
) {
    // A wrong password only sets the error text and returns, so step stays where it was.
    if (!passwordIsRight(password.value)) {
        error.value = "That password isn't right."
        return
    }
    // Lists needing a new owner go to the pick step; otherwise straight to the code step.
    val found = this.choices()
    if (found.isNotEmpty()) {
        choices.value = found
        // preselect runs before step becomes PICK.
        preselect(picks, found)
        step.value = DeleteStep.PICK
    } else {
        toCode(
            chosen, email, typedEmail, step, this, code, error, emptyList(),
        )
    }
}
