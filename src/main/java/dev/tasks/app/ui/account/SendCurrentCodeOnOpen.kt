/*
 * sendCurrent receives the caller's own MutableState objects, so anything it changes in them is
 * visible to the caller directly.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

suspend fun sendCurrentCodeOnOpen(
    ui: AccountUi,
    current: MutableState<String>,
    sentCurrent: MutableState<Boolean>,
    code: MutableState<String>,
    currentTicket: MutableState<String?>,
    step: MutableState<EmailStepNow>,
    error: MutableState<String>,
) = sendCurrent(ui, current, sentCurrent, code, currentTicket, step, error)
