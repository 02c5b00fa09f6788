package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

/** Sends the code to the current address. */
private suspend fun changeEmailSendCurrent(
    ui: AccountUi,
    current: MutableState<String>,
    sentCurrent: MutableState<Boolean>,
    code: MutableState<String>,
    currentTicket: MutableState<String?>,
    step: MutableState<EmailStepNow>,
    error: MutableState<String>,
) = sendCurrent(ui, current, sentCurrent, code, currentTicket, step, error)
