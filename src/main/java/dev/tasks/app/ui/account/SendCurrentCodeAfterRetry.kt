/*
 * Forwards its seven arguments, in the same order, to sendCurrent and returns its result, adding
 * no checks or state changes of its own.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

suspend fun sendCurrentCodeAfterRetry(
    ui: AccountUi,
    current: MutableState<String>,
    sentCurrent: MutableState<Boolean>,
    code: MutableState<String>,
    currentTicket: MutableState<String?>,
    step: MutableState<EmailStepNow>,
    error: MutableState<String>,
) = sendCurrent(ui, current, sentCurrent, code, currentTicket, step, error)
