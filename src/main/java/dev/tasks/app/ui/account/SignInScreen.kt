/*
 * Runs a three-step sign-in held in remembered Compose state: a code is requested for the email,
 * the code is traded with the keeper for a ticket, and the ticket plus password finishes sign-in.
 * Each keeper call goes through launchStep, which uses the shared busy flag to run one action at a
 * time and clears the error first. The on-page back action and the system back gesture share one
 * handler, which only leaves the screen from the email step. Editing any field clears the shown
 * error.
 */
package dev.tasks.app.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.SignInResult
import dev.tasks.app.sync.TicketResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** Sign in to an existing account: an email, then the emailed code, then the password. The
 *  steps, in order, are the ones in [SignInStep]. */
@Composable
fun SignInScreen(
    keeper: AccountKeeper,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The password step's callback is remembered with only scope and keeper as keys, so it reads
    // onDone through this holder to call the latest one, not the first.
    val currentOnDone by rememberUpdatedState(onDone)
    var step by remember { mutableStateOf(SignInStep.EMAIL) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The ticket returned for a correct code, presented together with the password.
    var ticket by remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    /** Run a step: one busy lock, the error cleared at its start, and any failure other than
     *  cancellation shown as the offline message. Cancellation propagates untouched. */
    fun launchStep(block: suspend () -> Unit) {
        // A tap while a step is running is dropped, not queued. The finally block clears busy
        // after a success, a failure or a cancellation.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrowing keeps a cancelled coroutine, such as one cut off when the screen
                // leaves composition, from showing the relay message.
                throw e
            } catch (e: Exception) {
                error = "Couldn't reach the relay. Try again."
            } finally {
                busy = false
            }
        }
    }

    // Used both for the first send and for resend. On success it clears any earlier code and
    // ticket so the new code starts fresh. A false result shows the same text as a thrown
    // exception.
    suspend fun sendCode() {
        if (keeper.requestCode(email)) {
            code = ""
            ticket = null
            step = SignInStep.CODE
        } else {
            error = "Couldn't reach the relay. Try again."
        }
    }

    // Back retreats a step before leaving the screen. On the first step it is the way out.
    val goBack = remember(onBack) {
        {
            // While a request is running, back does nothing, so the step can't change under it.
            // Stepping back keeps the email, and the ticket, already entered.
            if (!busy) {
                error = null
                when (step) {
                    SignInStep.EMAIL -> onBack()
                    SignInStep.CODE -> step = SignInStep.EMAIL
                    SignInStep.PASSWORD -> step = SignInStep.CODE
                }
            }
        }
    }
    // Catches the system back gesture for as long as this screen is composed.
    BackHandler(onBack = goBack)

    AccountPage("Sign in", "sign-in", goBack) {
        when (step) {
        SignInStep.EMAIL -> {
            val onEmailChange = remember {
                { value: String ->
                    email = value
                    error = null
                }
            }
            // The callback reads email through the delegated state when it runs, so it sends the
            // current text even though it is remembered once per scope and keeper.
            val onEmailNext = remember(scope, keeper) {
                {
                    launchStep {
                        sendCode()
                    }
                }
            }
            EmailStep(email, onEmailChange, error, busy, onEmailNext)
        }
        SignInStep.CODE -> {
            val onCodeChange = remember {
                { value: String ->
                    code = value
                    error = null
                }
            }
            val onCodeNext = remember(scope, keeper) {
                {
                    launchStep {
                        // Exchange the code for a ticket before the password is asked for.
                        when (val result = keeper.ticket(email, code)) {
                            is TicketResult.Ticket -> {
                                ticket = result.ticket
                                step = SignInStep.PASSWORD
                            }
                            // Wrong-code and rate-limit results stay on the code step, so the user
                            // can retry or resend.
                            TicketResult.WrongCode ->
                                error = "That code didn't work. Check it, or send a new one."
                            TicketResult.TooMany ->
                                error = "Too many tries. Wait a minute and try again."
                            TicketResult.Offline -> error = "Couldn't reach the relay. Try again."
                        }
                    }
                }
            }
            // Same action as the email step. On success the step stays CODE and the typed code is
            // emptied.
            val onResend = remember(scope, keeper) {
                {
                    launchStep {
                        sendCode()
                    }
                }
            }
            CodeStep(code, onCodeChange, error, busy, onCodeNext, onResend)
        }
        SignInStep.PASSWORD -> {
            val onPasswordChange = remember {
                { value: String ->
                    password = value
                    error = null
                }
            }
            val onPasswordNext = remember(scope, keeper) {
                {
                    launchStep {
                        // Copied into a local value so the null check can smart-cast it.
                        val proved = ticket
                        if (proved == null) {
                            // Without a ticket, go back to the code step.
                            step = SignInStep.CODE
                        } else {
                            when (val result = keeper.signInWithTicket(email, proved, password)) {
                                // Only Done leaves the screen. Every other result is turned into
                                // text by signInErrorText and stays on this step.
                                SignInResult.Done -> currentOnDone()
                                else -> error = signInErrorText(result, words = false)
                            }
                        }
                    }
                }
            }
            // Sign-in asks for the password once, so the confirm field is empty, turned off with
            // again = false, and given a do-nothing handler.
            PasswordStep(
                password = password,
                onPassword = onPasswordChange,
                second = "",
                onSecond = remember { { _: String -> } },
                again = false,
                error = error,
                busy = busy,
                onContinue = onPasswordNext,
            )
            // Shown under the form while signInWithTicket, or a step that is still finishing,
            // keeps busy set.
            if (busy) AccountProgress("Getting your lists back…")
        }
        }
    }
}
