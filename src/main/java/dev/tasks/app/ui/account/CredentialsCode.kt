package dev.tasks.app.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.ChangeEmailResult
import dev.tasks.app.sync.SecureResult
import dev.tasks.app.sync.TicketResult
import dev.tasks.app.ui.sheet.SheetButton

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

const val CODE_MAYBE = "If that is your account's email, a code is on its way."
const val FINISH_SECURING = "Finish securing your account"
const val NOT_NOW = "Not now"
const val PASSWORD_WAITS_FOR_CODE =
    "Your new password is saved on this phone. Use \"Finish securing your account\" in Settings to finish."

fun changePasswordCodeText(email: String) = "We sent a code to $email. Enter it to change your password."

fun unpairCodeText(email: String, device: String) =
    "We sent a code to $email. Enter it to finish unpairing $device."

fun secureCodeText(email: String) = "We sent a code to $email. Enter it to finish securing your account."

/** A ticket means the code was accepted, so there is nothing to report. */
fun TicketResult.outcome(): CodeOutcome? = when (this) {
    is TicketResult.Ticket -> null
    TicketResult.WrongCode -> CodeOutcome.WrongCode
    TicketResult.TooMany -> CodeOutcome.TooMany
    TicketResult.Offline -> CodeOutcome.Offline
}

fun SecureResult.outcome(): CodeOutcome = when (this) {
    SecureResult.Done -> CodeOutcome.Done
    SecureResult.NeedNewCode -> CodeOutcome.NeedNewCode
    SecureResult.Offline -> CodeOutcome.Offline
    SecureResult.Deleting -> CodeOutcome.Deleting
}

/** Redeems the credentials [code] emailed to [email] and sends the waiting credentials with its ticket. */
suspend fun AccountKeeper.confirmCode(email: String, code: String): CodeOutcome =
    when (val ticket = credentialsTicket(email, code)) {
        is TicketResult.Ticket -> finishSecuring(ticket.ticket).outcome()
        else -> ticket.outcome() ?: CodeOutcome.Offline
    }

/**
 * The shared "prove it's you" step in front of a credential redemption: collect the account's email if it is not
 * known, send the code, then (once sent) ask for the code and hand both to [redeem]. What the redemption is for is
 * up to the caller.
 *
 * [knownEmail] is trimmed; blank means the email has to be asked for.
 */
@Composable
fun CredentialsCodePage(
    title: String,
    knownEmail: String,
    sentText: (String) -> String,
    send: suspend (String) -> ChangeEmailResult,
    redeem: suspend (String, String) -> CodeOutcome,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val known = knownEmail.trim()
    // The state is seeded once. A later change to knownEmail does not reset it.
    val email = remember { mutableStateOf(known) }
    // Without a known email, start by asking for one.
    val asking = remember { mutableStateOf(known.isEmpty()) }
    val sent = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    /** The one latch: ignore a tap while something is already running. */
    fun run(block: suspend () -> Unit) {
        if (busy.value) return
        // Busy is set before launching, so a second tap in the same frame is already refused.
        busy.value = true
        error.value = null
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the page ends the coroutine quietly
                // instead of showing the relay error.
                throw e
            } catch (e: Exception) {
                error.value = "Couldn't reach the relay. Try again."
            } finally {
                // The latch is released on every exit: success, failure or cancellation.
                busy.value = false
            }
        }
    }

    suspend fun sendCode() {
        when (send(email.value.trim())) {
            ChangeEmailResult.Done -> {
                // Leaving the email step and clearing the old code lets the code step start empty
                // after every send.
                sent.value = true
                asking.value = false
                code.value = ""
            }
            ChangeEmailResult.Deleting -> error.value = "Your account is being deleted."
            else -> error.value = "Couldn't reach the relay. Try again."
        }
    }

    // Back is ignored while something is running.
    BackHandler {
        if (!busy.value) onBack()
    }

    /** When the email is already known, send the code without asking. */
    LaunchedEffect(Unit) { if (!asking.value) run { sendCode() } }

    // The top back action follows the same busy rule as the system back.
    AccountPage(title, "credentials-code-page", onBack = { if (!busy.value) onBack() }) {
        if (asking.value) {
            AccountText("Enter your account's email. We'll send a code there.")
            EmailStep(email.value, { email.value = it; error.value = null }, error.value, busy.value) { run { sendCode() } }
        } else if (!sent.value) {
            // This state appears when the automatic send for a known email fails or is still
            // running. The button offers a retry.
            if (busy.value) AccountProgress("Loading…")
            AccountError(error.value)
            if (!busy.value) SheetButton("Send a new code", testTag = "account-new-code", primary = false, onClick = { run { sendCode() } })
        } else {
            // Never assert an address we were not told.
            val sentLine = if (known.isEmpty()) CODE_MAYBE else sentText(known)
            CodeStep(code.value, { code.value = it; error.value = null }, error.value, busy.value,
                onContinue = {
                    run {
                        // Spaces inside the code are dropped, so "123 456" is redeemed as
                        // "123456". The email is trimmed the same way it was for sending.
                        when (redeem(email.value.trim(), code.value.filterNot { it.isWhitespace() })) {
                            CodeOutcome.Done -> onDone()
                            CodeOutcome.WrongCode -> error.value = "That code didn't work. Check it, or send a new one."
                            CodeOutcome.TooMany -> error.value = "Too many tries. Wait a minute and try again."
                            CodeOutcome.Offline -> error.value = "Couldn't reach the relay. Try again."
                            CodeOutcome.Deleting -> error.value = "Your account is being deleted."
                            // The expired message is set after sendCode, so it replaces any error
                            // sendCode wrote. On success sendCode also clears the entered code.
                            CodeOutcome.NeedNewCode -> {
                                sendCode()
                                error.value = "That code has expired. Send a new one."
                            }
                        }
                    }
                },
                onNewCode = { run { sendCode() } },
                sent = sentLine,
            )
        }
        // Not available while something is running.
        SheetButton("Not now", testTag = "credentials-not-now", enabled = !busy.value, primary = false, onClick = onBack)
    }
}
