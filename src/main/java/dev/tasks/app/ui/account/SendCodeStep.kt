/*
 * Hands the email, code, step and error states to sendCode, passing this control first.
 */
package dev.tasks.app.ui.account

import androidx.compose.runtime.MutableState

internal suspend fun DeleteAccountControl.sendCodeStep(
    email: MutableState<String>,
    code: MutableState<String>,
    step: MutableState<DeleteStep>,
    error: MutableState<String>,
) = sendCode(this, email, code, step, error)
