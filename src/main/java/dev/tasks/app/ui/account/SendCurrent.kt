package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

/**
 * Sends a code to the [current] address, as [sendCurrentCode] does, for callers that hold the
 * change-email page's fields as states. A missing error reads as empty.
 */
internal suspend fun sendCurrent(
    ui: AccountUi,
    current: MutableState<String>,
    sentCurrent: MutableState<Boolean>,
    code: MutableState<String>,
    currentTicket: MutableState<String?>,
    step: MutableState<EmailStepNow>,
    error: MutableState<String>,
) = sendCurrentCode(
    ui,
    current.value,
    { sentCurrent.value = it },
    { code.value = it },
    { currentTicket.value = it },
    { step.value = it },
) { error.value = it.orEmpty() }
