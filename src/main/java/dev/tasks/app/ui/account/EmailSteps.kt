package dev.tasks.app.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import dev.tasks.app.ui.recovery.PasswordField
import dev.tasks.app.ui.sheet.SheetButton

/** The easiest possible email shape check. */
fun plausibleEmail(text: String): Boolean {
    val trimmed = text.trim()
    val at = trimmed.indexOf('@')
    // The at-sign must have at least one character on each side, and no whitespace may appear
    // anywhere. Only the first '@' is checked: "a@b" passes, while "@b", "a@" and "a @b" fail.
    return at > 0 && at < trimmed.length - 1 && trimmed.none { it.isWhitespace() }
}

/** A code is plausible when it is exactly six digits once whitespace is dropped. */
fun plausibleCode(text: String): Boolean {
    // Whitespace is dropped first, so "123 456" counts as six digits.
    val digits = text.filterNot { it.isWhitespace() }
    return digits.length == 6 && digits.all { it.isDigit() }
}

/** Asks for the email address the verification code should go to. */
@Composable
fun EmailStep(
    email: String,
    onEmail: (String) -> Unit,
    error: String?,
    busy: Boolean,
    onContinue: () -> Unit,
) {
    AccountField(
        value = email,
        onValueChange = onEmail,
        label = "Email",
        testTag = "account-email",
        keyboardType = KeyboardType.Email,
        onDone = onContinue,
    )
    AccountError(error)
    SheetButton(
        "Continue",
        "account-continue",
        enabled = !busy && plausibleEmail(email),
        onClick = onContinue,
    )
}

/** Asks for the code sent to the email; the default message doesn't reveal whether the email exists. */
@Composable
fun CodeStep(
    code: String,
    onCode: (String) -> Unit,
    error: String?,
    busy: Boolean,
    onContinue: () -> Unit,
    onNewCode: () -> Unit,
    sent: String = "If that email can be used, a code is on its way.",
) {
    AccountText(sent, "account-code-sent")
    AccountField(
        value = code,
        onValueChange = onCode,
        label = "6-digit code",
        testTag = "account-code",
        keyboardType = KeyboardType.NumberPassword,
        onDone = onContinue,
    )
    AccountError(error)
    SheetButton(
        "Continue",
        "account-continue",
        enabled = !busy && plausibleCode(code),
        onClick = onContinue,
    )
    // Unlike Continue, this button does not depend on the typed code. It stays available whenever
    // no request is running.
    SheetButton("Send a new code", "account-new-code", enabled = !busy, false, onNewCode)
}

/** Asks for a password, and a second time for confirmation when [again] is set. */
@Composable
fun PasswordStep(
    password: String,
    onPassword: (String) -> Unit,
    second: String,
    onSecond: (String) -> Unit,
    again: Boolean,
    error: String?,
    busy: Boolean,
    onContinue: () -> Unit,
) {
    PasswordField(
        value = password,
        onValueChange = onPassword,
        label = "Password",
        testTag = "account-password",
        imeAction = if (again) ImeAction.Next else ImeAction.Done,
        onDone = { onContinue() },
    )
    if (again) {
        PasswordField(
            value = second,
            onValueChange = onSecond,
            label = "Again",
            testTag = "account-password-again",
            imeAction = ImeAction.Done,
            onDone = { onContinue() },
        )
    }
    AccountError(error)
    SheetButton(
        "Continue",
        "account-continue",
        enabled = !busy && password.isNotEmpty() && (!again || second.isNotEmpty()),
        onClick = onContinue,
    )
}
