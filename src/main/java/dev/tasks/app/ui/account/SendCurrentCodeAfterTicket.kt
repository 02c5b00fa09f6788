/*
 * Passes every state holder straight through to sendCurrent, so any change to sending behaviour
 * belongs in sendCurrent, not in this wrapper.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

suspend fun sendCurrentCodeAfterTicket(
    ui: AccountUi,
    current: MutableState<String>,
    sentCurrent: MutableState<Boolean>,
    code: MutableState<String>,
    currentTicket: MutableState<String?>,
    step: MutableState<EmailStepNow>,
    error: MutableState<String>,
) = sendCurrent(ui, current, sentCurrent, code, currentTicket, step, error)
