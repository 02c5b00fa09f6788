/*
 * Builds the Account part of Settings and the full pages it opens: changing the email, changing
 * the password, and showing the recovery words. AccountSection draws rows that either call open
 * with an AccountOpen value or call a handler from AccountUi directly, and AccountOverlay turns
 * the opened value into a page. The password change is a chain held in remembered state:
 * CurrentGate yields a proof, an emailed code redeems that proof for a ticket, and PasswordSheet
 * then saves the new password. The email change is a small state machine over EmailStepNow, where
 * a busy flag lets only one relay request run at a time, and the step, the addresses and the
 * ticket survive recreation. Every relay call is an AccountUi suspend function launched in the
 * page's own coroutine scope.
 */
package dev.tasks.app.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import dev.tasks.app.sync.ChangeEmailResult
import dev.tasks.app.sync.ChangePasswordResult
import dev.tasks.app.sync.CurrentProof
import dev.tasks.app.sync.TicketResult
import dev.tasks.app.ui.recovery.PasswordField
import dev.tasks.app.ui.recovery.PasswordSheet
import dev.tasks.app.ui.recovery.RecoverySetupScreen
import dev.tasks.app.ui.recovery.ShownFailure
import dev.tasks.app.ui.sheet.SheetButton
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing

import java.io.IOException

import kotlinx.coroutines.launch

import uniffi.tasks_core.CoreException

const val ACCOUNT_HEADER = "ACCOUNT"
const val NO_EMAIL_SHOWN = "No email on this phone yet"
const val CHANGE_EMAIL = "Change"
const val CHANGE_EMAIL_TITLE = "Change email"
const val CURRENT_EMAIL_BODY = "Enter your current email. We'll send a code there."
const val CHANGE_EMAIL_BODY = "Enter your new email. We'll send a code there."
/**
 * Shown in place of currentCodeSentText when the current address was typed in rather than known to
 * this phone, so the page never repeats that address back.
 */
const val CURRENT_CODE_MAYBE =
    "If that is your account's email, a code is on its way."

/** The line shown once a code has gone to [email]. */
fun currentCodeSentText(email: String): String = "We sent a code to $email."

/**
 * Shown in CurrentGate's words mode, where the entry field is three lines tall.
 */
const val WORDS_INSTEAD_BODY = "Enter your 12 recovery words."
const val USE_PASSWORD = "Use your password"
const val CURRENT_PASSWORD_BODY = "Enter your current password first."
const val FORGOT_USE_WORDS = "Forgot it? Use your recovery words"
const val WORDS_WRONG = "Those words aren't this account's."
const val SHOW_WORDS_BODY = "Enter your password to see your recovery words."

const val EMAIL_TAKEN = "This email already has an account."
const val SHOW_WORDS = "Show recovery words"
const val DELETE_ACCOUNT = "Delete account"

/**
 * ACCOUNT inside Settings: the email on this phone, and a row for each
 * change that opens its own page.
 */
@Composable
fun AccountSection(
    ui: AccountUi,
    open: (AccountOpen) -> Unit,
) {
    val colors = TasksTheme.colors

    Text(
        text = ACCOUNT_HEADER,
        style = TasksType.headerLabel,
        color = colors.muted,
    )
    Spacer(Modifier.height(8.dp))

    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank or whitespace-only email, such as "   ", shows NO_EMAIL_SHOWN in the muted
        // colour instead of the stored value.
        Text(
            text = ui.email.ifBlank { NO_EMAIL_SHOWN },
            style = TasksType.body,
            color = if (ui.email.isBlank()) colors.muted else colors.ink,
            modifier =
                Modifier
                    .weight(1f)
                    .testTag("account-email-shown"),
        )
        // The action is the text itself, with no plate painted under it.
        Box(
            contentAlignment = Alignment.Center,
            modifier =
                Modifier
                    .heightIn(min = 44.dp)
                    .focusRing()
                    .clickable(role = Role.Button) { open(AccountOpen.EMAIL) }
                    .testTag("account-change-email"),
        ) {
            Text(CHANGE_EMAIL, style = TasksType.body, color = colors.accent)
        }
    }

    // Shown while securing the account is still unfinished.
    if (ui.securing) {
        // This row needs both securing to be true and onSecure to be present; if either is
        // missing, the row is hidden.
        ui.onSecure?.let {
            SectionRow("Finish securing your account", "account-finish-securing", colors.danger, it)
        }
    }

    // Unlike the rows around it, Change password is always offered.
    SectionRow("Change password", "account-change-password", colors.ink) { open(AccountOpen.PASSWORD) }

    // Only a device holding the words offers to show them.
    if (ui.words != null) {
        SectionRow(SHOW_WORDS, "account-show-words", colors.ink) { open(AccountOpen.WORDS) }
    }

    // Delete skips open and calls the handler directly, so it appears only when AccountUi supplies
    // one.
    ui.onDelete?.let { SectionRow(DELETE_ACCOUNT, "account-delete", colors.danger, it) }
}

/** The full page for the chosen account action. */
@Composable
fun AccountOverlay(
    ui: AccountUi,
    which: AccountOpen,
    onClose: () -> Unit,
) {
    // Only the email page gets its Cover here; PasswordChange and WordsBehindPassword add Cover
    // themselves around the steps that need it.
    when (which) {
        AccountOpen.EMAIL -> Cover { ChangeEmailScreen(ui, onClose) }
        AccountOpen.PASSWORD -> PasswordChange(ui, onClose)
        AccountOpen.WORDS -> WordsBehindPassword(ui, onClose)
    }
}

/** The current password or words, then an emailed code, then the new password. */
@Composable
private fun PasswordChange(
    ui: AccountUi,
    onClose: () -> Unit,
) {
    // Both values use remember rather than rememberSaveable, so recreation sends the flow back to
    // the gate. The code variable ends up holding the redeemed ticket, not the typed code.
    var proof by remember { mutableStateOf<CurrentProof?>(null) }
    var code by remember { mutableStateOf<String?>(null) }

    // Copying the delegated state into a local val lets the null check smart-cast it for the steps
    // below.
    val held = proof
    if (held == null) {
        Cover {
            CurrentGate(
                title = "Change password",
                body = CURRENT_PASSWORD_BODY,
                wordsAllowed = true,
                check = ui.checkCurrent,
                onClose = onClose,
                onPassed = { proof = it },
            )
        }
        // Returning early makes sure only one step is composed at a time.
        return
    }

    val emailed = code
    if (emailed == null) {
        Cover {
            CredentialsCodePage(
                "Change password",
                ui.email,
                ::changePasswordCodeText,
                ui.requestCredentialsCode,
                { _, entered ->
                    // The code and the proven secret are traded for the ticket the change needs.
                    val secret = when (held) {
                        is CurrentProof.Password -> held.password
                        is CurrentProof.Words -> held.words
                    }
                    // Only a TicketResult.Ticket is stored, and setting it recomposes this
                    // function straight into PasswordSheet. When outcome gives null for a result,
                    // Done is reported.
                    ui.credentialsTicket(entered, secret).let { redeemed ->
                        if (redeemed is TicketResult.Ticket) code = redeemed.ticket
                        outcome(redeemed) ?: CodeOutcome.Done
                    }
                },
                {},
                onClose,
            )
        }
        return
    }

    // From here on, held and emailed are both non-null, and each save sends the proof, the new
    // password and the ticket together.
    PasswordSheet(
        showBack = true,
        onSave = { pw ->
            when (val out = ui.changePassword(held, pw, emailed)) {
                // Only Done calls onClose. Every other result returns a failure and leaves the
                // page open.
                ChangePasswordResult.Done -> {
                    onClose()
                    Result.success(Unit)
                }
                ChangePasswordResult.TooShort -> Result.failure(CoreException.InvalidName())
                // Offline and Refused show the same retry message.
                ChangePasswordResult.Offline -> {
                    Result.failure(IOException("Couldn't save your password. Try again."))
                }
                ChangePasswordResult.Refused -> {
                    Result.failure(IOException("Couldn't save your password. Try again."))
                }
                ChangePasswordResult.WrongCurrent -> Result.failure(ShownFailure("That password isn't right."))
                ChangePasswordResult.Deleting -> Result.failure(ShownFailure("Your account is being deleted."))
                // NeedsCode sends the person to the Finish securing row that AccountSection shows.
                ChangePasswordResult.NeedsCode ->
                    Result.failure(
                        ShownFailure(
                            "Your new password is saved on this phone. " +
                                "Use \"Finish securing your account\" in Settings to finish.",
                        ),
                    )
            }
        },
        onBack = onClose,
    )
}

/** Proves the password first, then shows the recovery words. */
@Composable
private fun WordsBehindPassword(
    ui: AccountUi,
    onClose: () -> Unit,
) {
    val words = ui.words
    var revealed by remember { mutableStateOf(false) }

    // The words going away while this page is open closes it.
    LaunchedEffect(words == null) {
        if (words == null) onClose()
    }
    // While the close is pending, nothing is drawn.
    val held = words ?: return

    Cover {
        // revealed is only remembered, so after recreation the words are hidden behind the gate
        // again.
        if (revealed) {
            // The words themselves, on the same screen as first setup.
            RecoverySetupScreen(
                held,
                afterUnpair = false,
                onBack = onClose,
                onConfirmed = { generation, vaultId -> wordsBehindPasswordSeen(ui, generation, vaultId, onClose) },
            )
        } else {
            // wordsAllowed is false here, so only the password can reveal the words. onPassed
            // ignores the proof it receives.
            CurrentGate(
                title = SHOW_WORDS,
                body = SHOW_WORDS_BODY,
                wordsAllowed = false,
                check = ui.checkCurrent,
                onClose = onClose,
                onPassed = { revealed = true },
            )
        }
    }
}

/**
 * One gate for both paths into a change: the current password, or the
 * recovery words where they are allowed.
 */
@Composable
private fun CurrentGate(
    title: String,
    body: String,
    wordsAllowed: Boolean,
    check: suspend (CurrentProof) -> Boolean,
    onClose: () -> Unit,
    onPassed: (CurrentProof) -> Unit,
) {
    // The scope belongs to this gate, so leaving the gate cancels any check still running.
    val scope = rememberCoroutineScope()
    var usingWords by remember { mutableStateOf(false) }
    var secret by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Both the IME Done action and Continue call submit. The busy guard stops a second check from
    // starting while one runs, and a blank entry is ignored.
    fun submit() {
        if (busy || secret.isBlank()) return
        busy = true
        error = null
        // The proof is captured before launch, so typing during a check does not change what gets
        // checked.
        val proof = if (usingWords) CurrentProof.Words(secret) else CurrentProof.Password(secret)
        scope.launch {
            try {
                // A false answer and any exception other than cancellation both end the same way:
                // the wrong-answer message is shown for the current mode.
                if (check(proof)) {
                    onPassed(proof)
                } else {
                    error =
                        if (usingWords) WORDS_WRONG else "That password isn't right."
                }
            } catch (c: kotlinx.coroutines.CancellationException) {
                // Cancellation is not a wrong answer.
                throw c
            } catch (_: Exception) {
                // Any other failure stays on the page as a refusal.
                error = if (usingWords) WORDS_WRONG else "That password isn't right."
            } finally {
                // However it ended, the gate is free again.
                busy = false
            }
        }
    }

    // Back closes the gate.
    BackHandler { onClose() }
    AccountPage(title = title, testTag = "current-gate", onBack = onClose) {
        // Exactly one question shows at a time.
        if (usingWords) {
            AccountText(WORDS_INSTEAD_BODY)
            AccountField(
                value = secret,
                onValueChange = {
                    secret = it
                    error = null
                },
                label = "Recovery words",
                testTag = "current-words",
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Default,
                minLines = 3,
            )
        } else {
            AccountText(body)
            PasswordField(
                value = secret,
                onValueChange = {
                    secret = it
                    error = null
                },
                label = "Your password",
                testTag = "current-password",
                imeAction = ImeAction.Done,
                onDone = ::submit,
            )
        }

        AccountError(error)

        SheetButton(
            label = "Continue",
            testTag = "current-continue",
            enabled = !busy && secret.isNotBlank(),
            onClick = ::submit,
        )
        // The mode toggle exists only when the caller allows words, and its label names the mode
        // you would switch to.
        if (wordsAllowed) {
            SheetButton(
                label = if (usingWords) USE_PASSWORD else FORGOT_USE_WORDS,
                testTag = "current-use-words",
                primary = false,
                onClick = {
                    usingWords = !usingWords
                    secret = ""
                    error = null
                },
            )
        }
    }
}

/** A full page over whatever is behind it. */
@Composable
private fun Cover(content: @Composable () -> Unit) {
    // The page fills the whole space and paints the ground colour, so Settings does not show
    // through from behind.
    Box(
        Modifier
            .fillMaxSize()
            .background(TasksTheme.colors.ground),
    ) {
        content()
    }
}

/** Which step of the email change is showing. */
/**
 * Changing the email: prove the current address with a code, then confirm
 * the new address with a code of its own.
 */
@Composable
private fun ChangeEmailScreen(
    ui: AccountUi,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The current address is asked for first when this phone doesn't know it.
    val knownCurrent = ui.email.trim()
    // Only step, the addresses, currentCodeSent and the ticket survive recreation. The code, error
    // and busy flag do not.
    var step by rememberSaveable {
        mutableStateOf(
            if (knownCurrent.isEmpty()) EmailStepNow.CURRENT_EMAIL else EmailStepNow.CURRENT_CODE,
        )
    }
    // The flow starts from the known address. In the CURRENT_EMAIL step, the typed address
    // replaces it.
    var current by rememberSaveable { mutableStateOf(knownCurrent) }
    var email by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Whether a code really went to the current address, and the ticket that
    // proving it handed back.
    var currentCodeSent by rememberSaveable { mutableStateOf(false) }
    // This stays null until the current address has been proven. It is passed as-is to
    // confirmEmailChange.
    var currentTicket by rememberSaveable { mutableStateOf<String?>(null) }

    // Holds the page while the relay is thinking, so a slow request cannot be
    // asked twice.
    fun runBusy(block: suspend () -> Unit) {
        // The error is cleared only once, at the start, so a message set inside block stays after
        // busy drops. Cancellation is rethrown, and any other exception becomes the relay message.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (c: kotlinx.coroutines.CancellationException) {
                throw c
            } catch (_: Exception) {
                error = "Couldn't reach the relay. Try again."
            } finally {
                busy = false
            }
        }
    }

    /** Asks for a code at the new address. */
    fun sendNewCode() {
        // True clears the old code and moves to the CODE step. False shows the relay message and
        // keeps the address step.
        runBusy {
            if (ui.requestCode(email.trim())) {
                code = ""
                step = EmailStepNow.CODE
            } else {
                error = "Couldn't reach the relay. Try again."
            }
        }
    }

    // Entering the current-code step asks for that code at once.
    LaunchedEffect(Unit) {
        if (step == EmailStepNow.CURRENT_CODE && !currentCodeSent && currentTicket == null) {
            runBusy {
                sendCurrentCode(ui, current, { currentCodeSent = it }, { code = it }, { currentTicket = it }, { step = it }) { error = it }
            }
        }
    }

    // Back steps back within the flow first, and only leaves once there is no
    // step to fall back to. While a request is in flight, nothing moves.
    val backOut = {
        if (!busy) {
            error = null
            when (step) {
                EmailStepNow.CODE -> {
                    step = EmailStepNow.EMAIL
                }
                EmailStepNow.CURRENT_CODE -> {
                    if (knownCurrent.isEmpty()) {
                        step = EmailStepNow.CURRENT_EMAIL
                    } else {
                        onClose()
                    }
                }
                else -> onClose()
            }
        }
    }
    // The system back and the page's own back both run the same backOut.
    BackHandler { backOut() }

    AccountPage(
        title = CHANGE_EMAIL_TITLE,
        testTag = "account-change-email-page",
        onBack = backOut,
    ) {
        when (step) {
            EmailStepNow.CODE ->
                CodeStep(
                    code = code,
                    onCode = {
                        code = it
                        error = null
                    },
                    error = error,
                    busy = busy,
                    onContinue = {
                        runBusy {
                            // All three values are trimmed and sent with the ticket. Done closes
                            // the page, Deleting and Taken get their own messages, and any other
                            // result is reported as a wrong code.
                            when (ui.confirmEmailChange(current.trim(), email.trim(), code.trim(), currentTicket)) {
                                ChangeEmailResult.Done -> onClose()
                                ChangeEmailResult.Deleting -> {
                                    error = "Your account is being deleted."
                                }
                                ChangeEmailResult.Taken -> {
                                    error = EMAIL_TAKEN
                                }
                                else -> {
                                    error = "That code isn't right. Check it and try again."
                                }
                            }
                        }
                    },
                    onNewCode = { sendNewCode() },
                )

            // Until a code has gone out, the page offers to send one.
            EmailStepNow.CURRENT_CODE ->
                if (!currentCodeSent) {
                    // Before a code has gone out, a progress line shows while the request runs.
                    // Afterwards, for example when the automatic send failed, the resend button
                    // takes its place.
                    if (busy) AccountProgress("Loading…")
                    AccountError(error)

                    if (!busy) {
                        SheetButton(
                            label = "Send a new code",
                            testTag = "account-new-code",
                            primary = false,
                            onClick = {
                                runBusy {
                                    sendCurrentCode(ui, current, { currentCodeSent = it }, { code = it }, { currentTicket = it }, { step = it }) { error = it }
                                }
                            },
                        )
                    }
                } else {
                    // The address is named only when it is the one this phone
                    // already knows.
                    val prompt =
                        if (knownCurrent.isEmpty()) {
                            CURRENT_CODE_MAYBE
                        } else {
                            currentCodeSentText(knownCurrent)
                        }
                    CodeStep(
                        code = code,
                        onCode = {
                            code = it
                            error = null
                        },
                        error = error,
                        busy = busy,
                        onContinue = {
                            runBusy {
                                // Any result other than TicketResult.Ticket counts as a mismatch.
                                // On success, the ticket is kept, and the code is cleared so the
                                // new address's code field starts empty.
                                val ticket = (ui.currentTicket(current.trim(), code.trim()) as? TicketResult.Ticket)?.ticket
                                if (ticket == null) {
                                    error = "That code didn't match your current email."
                                } else {
                                    currentTicket = ticket
                                    code = ""
                                    step = EmailStepNow.EMAIL
                                }
                            }
                        },
                        onNewCode = {
                            runBusy {
                                // Resending goes through sendCurrentCode, which also drops any
                                // earlier ticket.
                                sendCurrentCode(ui, current, { currentCodeSent = it }, { code = it }, { currentTicket = it }, { step = it }) { error = it }
                            }
                        },
                        sent = prompt,
                    )
                }
            // The typed address becomes current. When the send succeeds, sendCurrentCode marks it
            // sent and moves the flow to CURRENT_CODE.
            EmailStepNow.CURRENT_EMAIL -> {
                AccountText(CURRENT_EMAIL_BODY)
                EmailStep(current, {
                    current = it
                    error = null
                }, error, busy) {
                    runBusy {
                        sendCurrentCode(ui, current, { currentCodeSent = it }, { code = it }, { currentTicket = it }, { step = it }) { error = it }
                    }
                }
            }
            // The new address is only sent once Continue is pressed. The CODE step then confirms
            // it together with the ticket from the current address.
            EmailStepNow.EMAIL -> {
                AccountText(CHANGE_EMAIL_BODY)
                EmailStep(email, {
                    email = it
                    error = null
                }, error, busy) { sendNewCode() }
            }
        }
    }
}

/**
 * Asks for a code at the current address, and marks it sent only when the
 * relay says it went.
 */
internal suspend fun sendCurrentCode(
    ui: AccountUi,
    current: String,
    setSent: (Boolean) -> Unit,
    clearCode: (String) -> Unit,
    setTicket: (String?) -> Unit,
    setStep: (EmailStepNow) -> Unit,
    onError: (String?) -> Unit,
) {
    // Every change goes out through callbacks, so this function works without the page's state
    // holders. Done sets sent, clears the code, drops the ticket and shows CURRENT_CODE. Deleting
    // gets its own message, and any other result gets the relay message. An exception from
    // requestCurrentCode is not caught here; it reaches the caller, where runBusy turns it into
    // the relay message.
    when (ui.requestCurrentCode(current.trim())) {
        ChangeEmailResult.Done -> {
            setSent(true)
            clearCode("")
            setTicket(null)
            setStep(EmailStepNow.CURRENT_CODE)
        }
        ChangeEmailResult.Deleting -> onError("Your account is being deleted.")
        else -> onError("Couldn't reach the relay. Try again.")
    }
}

/** One Settings row, all of it a thing you can press. */
@Composable
private fun SectionRow(
    label: String,
    testTag: String,
    color: Color,
    onClick: () -> Unit,
) {
    // The whole row is full width and at least 44dp tall, and all of it can be pressed.
    Box(
        contentAlignment = Alignment.CenterStart,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .focusRing()
                .clickable(role = Role.Button, onClick = onClick)
                .testTag(testTag),
    ) {
        Text(label, style = TasksType.body, color = color)
    }
}
