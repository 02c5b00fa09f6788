package dev.tasks.app.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.Permission
import dev.tasks.app.sync.SignUpResult
import dev.tasks.app.ui.recovery.passwordProblem
import dev.tasks.app.ui.sheet.SheetButton

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Creating a brand-new account: confirm your email, enter the code
 * emailed to it, then set a password for future sign-ins.
 *
 * When the relay refuses the sign-up for lack of permission, the screen
 * moves to [inviteJoin] if one is given and hasn't been left yet,
 * otherwise to the invitation-code step ([SignUpStep.SIGNUP_CODE]).
 * Finished sign-ups end in [onDone].
 *
 * [inviteJoin] receives a continue and a back callback. Passing null
 * skips it, so a refused sign-up asks for an invitation code.
 */
@Composable
fun SignUpScreen(
    keeper: AccountKeeper,
    initialEmail: String,
    permission: suspend () -> Permission?,
    inviteJoin: (@Composable (onContinue: () -> Unit, onBack: () -> Unit) -> Unit)?,
    onCodeAccepted: suspend (String) -> Unit,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Read the latest onDone when the sign-up finishes.
    val doneNow by rememberUpdatedState(onDone)
    var step by remember { mutableStateOf(SignUpStep.EMAIL) }
    var email by remember { mutableStateOf(initialEmail) }
    var code by remember { mutableStateOf("") }
    // Presented in place of the emailed code to finish the sign-up.
    var ticket by remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set once the person has left the join step, so it isn't shown again.
    var joinShown by remember { mutableStateOf(false) }

    // Runs one step in the screen's scope, marking the screen busy and
    // reporting a failure as an unreachable relay.
    fun launchStep(block: suspend () -> Unit) {
        // Taps made while a step is running are dropped, so two relay requests from this screen
        // never overlap.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block.invoke()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that leaving the screen ends the step quietly
                // instead of showing the relay error.
                throw cancelled
            } catch (e: Exception) {
                error = "Couldn't reach the relay. Try again."
            } finally {
                busy = false
            }
        }
    }

    // Asks the relay to email a code, landing on the code step once sent.
    suspend fun sendCode() {
        val sent =
            keeper.requestCode(email)
        if (sent) {
            // A new code makes any earlier ticket unusable, so both are cleared together.
            code = ""
            ticket = null
            step = SignUpStep.CODE
        } else {
            error = "Couldn't reach the relay. Try again."
        }
    }

    // Finishes the sign-up with the ticket; [invite] is the sign-up code
    // it was made with, if any.
    suspend fun create(grant: Permission?, invite: String?) {
        val active = ticket
        // Without a ticket the emailed code hasn't been verified yet, so the person is sent back
        // to enter it.
        if (active == null) {
            step = SignUpStep.CODE
            return
        }
        val outcome = keeper.signUpWithTicket(email, active, grant, password)
        when (outcome) {
            SignUpResult.Done -> {
                if (invite != null) {
                    try {
                        onCodeAccepted.invoke(invite)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        // The account exists already; a failed hand-off
                        // of the code must not undo it.
                    }
                }
                // Called from the launched coroutine, so it reads the latest onDone even if the
                // screen recomposed with a new callback meanwhile.
                doneNow()
            }

            SignUpResult.PermissionRefused ->
                if (invite != null) {
                    error = "That sign-up code didn't work. Check it and try again."
                } else if (inviteJoin != null && !joinShown) {
                    step = SignUpStep.JOIN
                } else {
                    step = SignUpStep.SIGNUP_CODE
                }

            // Send a fresh code and ask for it again.
            SignUpResult.NeedNewCode -> {
                // Opened first so the send button is available even if sending fails.
                step = SignUpStep.CODE
                sendCode()
                // Set after sendCode so the message appears on the code step, unless sendCode
                // already reported a relay failure.
                if (error == null) error = "That code has expired. Send a new one."
            }

            SignUpResult.Exists -> {
                step = SignUpStep.EMAIL
                error = "This email already has an account. Use a different email for this phone."
            }

            // Start over from email entry.
            SignUpResult.TimedOut -> {
                // The ticket is dropped so that create can't reuse it after the timeout.
                ticket = null
                code = ""
                step = SignUpStep.EMAIL
                error = "That sign-up timed out. Enter your email again."
            }

            else -> error = signUpErrorText(outcome)
        }
    }

    val onBackPressed: () -> Unit =
        {
            if (!busy) {
                error = null
                when (step) {
                    SignUpStep.EMAIL -> onBack()
                    SignUpStep.CODE -> step = SignUpStep.EMAIL
                    SignUpStep.PASSWORD -> step = SignUpStep.CODE
                    SignUpStep.SIGNUP_CODE, SignUpStep.JOIN -> step = SignUpStep.PASSWORD
                }
            }
        }
    BackHandler(onBack = onBackPressed)

    // The join content replaces the whole page, so the return skips AccountPage and its progress
    // line.
    if (step == SignUpStep.JOIN && inviteJoin != null && !joinShown) {
        inviteJoin(
            {
                // Marked as shown before retrying, so a second refusal asks for an invitation code
                // instead of showing this step again.
                joinShown = true
                step = SignUpStep.PASSWORD
                // Retries the sign-up with a freshly fetched permission and no invitation code.
                launchStep { create(permission(), null) }
            },
            {
                joinShown = true
                error = null
                step = SignUpStep.SIGNUP_CODE
            },
        )
        return
    }

    // JOIN with no join content, or one already left, falls back to the password page.
    val displayedStep = if (step == SignUpStep.JOIN) SignUpStep.PASSWORD else step
    AccountPage("Sign up", "sign-up", onBackPressed) {
        when (displayedStep) {
            SignUpStep.EMAIL ->
                EmailStep(
                    email,
                    {
                        email = it
                        error = null
                    },
                    error,
                    busy,
                    { launchStep { sendCode() } },
                )

            SignUpStep.CODE ->
                CodeStep(
                    code,
                    {
                        code = it
                        error = null
                    },
                    error,
                    busy,
                    {
                        launchStep {
                            // A non-null result is the ticket that create later presents in place
                            // of the code.
                            val issued = keeper.verifySignUpCode(email, code)
                            if (issued != null) {
                                ticket = issued
                                step = SignUpStep.PASSWORD
                            } else {
                                error = "Invalid or expired code. Check it or send a new one."
                            }
                        }
                    },
                    { launchStep { sendCode() } },
                )

            SignUpStep.PASSWORD -> {
                AccountText("Choose a password. You'll use it with your email to sign in on a new phone.")
                PasswordStep(
                    password,
                    {
                        password = it
                        error = null
                    },
                    confirm,
                    {
                        confirm = it
                        error = null
                    },
                    true,
                    error,
                    busy,
                    {
                        // Checked locally first, so a mismatch or weak password never reaches the
                        // relay.
                        val problem =
                            passwordProblem(
                                password,
                                confirm,
                            )
                        if (problem != null) {
                            error = problem
                        } else {
                            // permission() runs inside the step, so a failure while fetching it is
                            // reported like any relay failure.
                            launchStep { create(permission(), null) }
                        }
                    },
                )
            }

            SignUpStep.SIGNUP_CODE -> {
                // Reached when the relay refuses the sign-up and no join
                // step is left to show.
                AccountText(
                    "Kromba isn't open to everyone yet. Enter the sign-up code you were given.",
                )
                AccountField(
                    inviteCode,
                    {
                        inviteCode = it
                        error = null
                    },
                    label = "Sign-up code",
                    testTag = "account-signup-code",
                    keyboardType = KeyboardType.Ascii,
                    onDone = {
                        if (inviteCode.isNotBlank()) {
                            launchStep {
                                // The trimmed code is used both as the permission and as the value
                                // handed to onCodeAccepted. The isNotBlank check keeps it
                                // non-empty.
                                val invite = inviteCode.trim()
                                create(Permission.Code(invite), invite)
                            }
                        }
                    },
                )
                AccountError(error)
                SheetButton(
                    "Continue",
                    "account-continue",
                    !busy && inviteCode.isNotBlank(),
                ) {
                    launchStep {
                        val invite = inviteCode.trim()
                        create(Permission.Code(invite), invite)
                    }
                }
            }

            // Never displayed: the join step shows as the password step.
            SignUpStep.JOIN -> {}
        }
        // Only the password and invitation-code pages run create, so only they show the
        // account-setup progress.
        if (busy && displayedStep != SignUpStep.EMAIL && displayedStep != SignUpStep.CODE) {
            AccountProgress("Setting up your account…")
        }
    }
}
