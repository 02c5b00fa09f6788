package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.NextOwnerChoice
import uniffi.tasks_core.DeletionPick

/*
 * The delete page's code and pick steps, for callers that hold the page's fields as states: the
 * same moves the page makes with its own fields.
 */

/** Sends the deletion code to [email]; the code step follows only when it went. */
internal suspend fun sendCode(
    control: DeleteAccountControl,
    email: MutableState<String>,
    code: MutableState<String>,
    step: MutableState<DeleteStep>,
    error: MutableState<String>,
) {
    if (control.sendCode(email.value)) {
        // An earlier code is never sent with a new request.
        code.value = ""
        step.value = DeleteStep.CODE
    } else {
        error.value = "Couldn't reach the relay. Try again."
    }
}

/**
 * Keeps [picks] as the chosen next owners and moves on to the code: through the email step when
 * no email is known or one was typed before, else straight to sending it.
 */
internal suspend fun toCode(
    chosen: MutableState<List<DeletionPick>>,
    email: MutableState<String>,
    typedEmail: MutableState<Boolean>,
    step: MutableState<DeleteStep>,
    control: DeleteAccountControl,
    code: MutableState<String>,
    error: MutableState<String>,
    picks: List<DeletionPick>,
) {
    chosen.value = picks
    if (email.value.isEmpty() || typedEmail.value) {
        typedEmail.value = true
        step.value = DeleteStep.CODE_EMAIL
        return
    }
    sendCode(control, email, code, step, error)
}

/** Defaults every unanswered list to its first candidate, which the relay puts admins ahead of. */
internal fun preselect(picks: MutableState<Map<String, String>>, fresh: List<NextOwnerChoice>) {
    picks.value += fresh
        .filter { it.listId !in picks.value && it.candidates.isNotEmpty() }
        .associate { it.listId to it.candidates.first().memberId }
}
