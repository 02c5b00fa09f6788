/*
 * Runs the account setup for an install that already has data, through the email, emailed code,
 * password and, if needed, sign-up code steps, with all form state held as remembered Compose
 * state in MigrationScreen. Each step's action goes through launch, which marks the screen busy,
 * clears the error, runs one of the suspend helpers sendCode, takeTicket or migrate in the
 * screen's coroutine scope, and keeps the Job so back can cancel it. The helpers read email, code
 * and ticket through getter lambdas, so every retry sees current state, and they report only
 * through setter lambdas. A separate loop polls for another phone's setup and, while one is found,
 * replaces the form with a waiting page. migrate picks the next step from the SignUpResult and
 * calls onDone on success.
 */
package dev.tasks.app.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.Permission
import dev.tasks.app.sync.SignUpResult
import dev.tasks.app.sync.TicketResult
import dev.tasks.app.ui.recovery.passwordProblem
import dev.tasks.app.ui.sheet.SheetButton

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val MIGRATION_BODY = "Kromba now uses an account. Enter your email to set one up for this phone. Your lists stay as they are, and show again once this is done."
const val MIGRATION_TITLE = "Set up your account"
/**
 * Pause between offline retries in every helper and between rounds of the poll below. For example,
 * two failed tries followed by a success make calls at about 0 s, 5 s and 10 s, plus the time each
 * call takes.
 */
private const val RETRY_MS = 5000L
const val WAITING_FOR_CONNECTION = "Waiting for a connection"
const val WAITING_FOR_OTHER_PHONE = "Finishing setup on your other phone…"
const val WAITING_FOR_OTHER_PHONE_BODY = "Your other phone is setting up the account for your lists. This phone goes on by itself once it's done."

/**
 * Sets up an account for an existing install.
 *
 * The steps are: email, code, password and, when sign-ups need one, a
 * sign-up code. While another phone is setting up the account, a waiting
 * page is shown instead. A finished migration ends in [onDone].
 */
@Composable
fun MigrationScreen(
    keeper: AccountKeeper,
    permission: suspend () -> Permission?,
    onCodeAccepted: suspend (String) -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(MigrationStep.EMAIL) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Set by takeTicket and cleared by sendCode and by a timed-out sign-up. migrate returns to the
    // CODE step when this is null.
    var ticket by remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var signUpCode by remember { mutableStateOf("") }
    // True from launch until its job ends. It blocks a second launch, pauses the poll and decides
    // whether back is allowed.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The most recent job started by launch. goBack cancels it only while that job shows
    // WAITING_FOR_CONNECTION.
    var launching by remember { mutableStateOf<Job?>(null) }

    // Pre-fill a pending email, unless one has been typed already.
    LaunchedEffect(keeper) {
        // Failures other than cancellation count as no pending email. CancellationException is
        // rethrown so the effect still stops when the screen leaves composition.
        val pending = try {
            keeper.pendingEmail()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // The isEmpty check keeps any text the user typed before the lookup returned.
        if (pending != null && email.isEmpty()) email = pending
    }

    // Return one step. A step waiting for a connection is cancelled; any
    // other running step makes back do nothing.
    val goBack: () -> Unit = {
        if (busy && error == WAITING_FOR_CONNECTION) launching?.cancel()
        if (!busy || error == WAITING_FOR_CONNECTION) {
            // This runs only when idle or while waiting for a connection. Cancelling the job lets
            // launch's finally block clear busy afterwards.
            error = null
            // Each step maps to the one before it: SIGNUP_CODE goes to PASSWORD, PASSWORD to CODE,
            // and CODE to EMAIL. EMAIL stays where it is.
            step = when (step) {
                MigrationStep.EMAIL -> MigrationStep.EMAIL
                MigrationStep.CODE -> MigrationStep.EMAIL
                MigrationStep.PASSWORD -> MigrationStep.CODE
                MigrationStep.SIGNUP_CODE -> MigrationStep.PASSWORD
            }
        }
    }
    // No back control on the first step.
    val backAction: (() -> Unit)? = if (step == MigrationStep.EMAIL) null else goBack
    // The handler is registered on every step, EMAIL included, where it only clears the error.
    // System back therefore never leaves this screen from here.
    BackHandler(onBack = goBack)

    // Whether another phone is setting up the account; polled below.
    var otherPhoneMigrating by remember { mutableStateOf(false) }

    // While no step is running, check for another phone and refresh.
    LaunchedEffect(keeper) {
        // Loops until the effect is cancelled. A round is skipped while busy, so polling never
        // overlaps a running step.
        while (true) {
            if (!busy) {
                try {
                    // If this call throws, the previous flag value stays. If refresh throws, the
                    // new flag is kept anyway.
                    otherPhoneMigrating = keeper.otherPhoneMigrating()
                    keeper.refresh()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Tried again on the next round.
                }
            }
            delay(RETRY_MS)
        }
    }

    // All remembered state is declared above this return, so the form keeps its values while the
    // waiting page is shown.
    if (otherPhoneMigrating) {
        AccountPage(title = WAITING_FOR_OTHER_PHONE, testTag = "migration-waiting", onBack = null) {
            AccountText(WAITING_FOR_OTHER_PHONE_BODY)
        }
        return
    }

    AccountPage(title = MIGRATION_TITLE, testTag = "migration", onBack = backAction) {
        when (step) {
            MigrationStep.EMAIL -> {
                AccountText(MIGRATION_BODY, tag = "migration-body")
                EmailStep(
                    email = email,
                    onEmail = {
                        email = it
                        error = null
                    },
                    error = error,
                    busy = busy,
                    onContinue = {
                        launch(scope, busy, { busy = it }, { error = it }, { launching = it }) {
                            // The getter lambdas let sendCode read the email as it stands on each
                            // retry.
                            sendCode(keeper, { email }, { error = it }, { code = it }, { ticket = it }) {
                                step = it
                            }
                        }
                    },
                )
            }
            MigrationStep.CODE -> {
                CodeStep(
                    code = code,
                    onCode = {
                        code = it
                        error = null
                    },
                    error = error,
                    busy = busy,
                    onContinue = {
                        launch(scope, busy, { busy = it }, { error = it }, { launching = it }) {
                            // A wrong or too-many-tries result keeps the CODE step and only sets
                            // the error.
                            takeTicket(keeper, { email }, { code }, { error = it }, { ticket = it }) {
                                step = it
                            }
                        }
                    },
                    onNewCode = {
                        launch(scope, busy, { busy = it }, { error = it }, { launching = it }) {
                            sendCode(keeper, { email }, { error = it }, { code = it }, { ticket = it }) {
                                step = it
                            }
                        }
                    },
                )
            }
            MigrationStep.PASSWORD -> {
                AccountText("Choose a password. You'll use it with your email to sign in on a new phone.")
                PasswordStep(
                    password = password,
                    onPassword = {
                        password = it
                        error = null
                    },
                    second = confirmPassword,
                    onSecond = {
                        confirmPassword = it
                        error = null
                    },
                    again = true,
                    error = error,
                    busy = busy,
                    onContinue = {
                        val problem = passwordProblem(password, confirmPassword)
                        if (problem != null) {
                            // A local password problem is shown without launching anything, so
                            // busy stays false.
                            error = problem
                        } else {
                            launch(scope, busy, { busy = it }, { error = it }, { launching = it }) {
                                // permission() runs inside the launched block, so a failure there
                                // ends as WAITING_FOR_CONNECTION. Passing null for signUpCode
                                // makes a PermissionRefused open the sign-up page without an error
                                // message.
                                migrate(
                                    keeper = keeper,
                                    onCodeAccepted = onCodeAccepted,
                                    onDone = onDone,
                                    ticket = { ticket },
                                    setStep = { step = it },
                                    email = { email },
                                    password = { password },
                                    setError = { error = it },
                                    setTicket = { ticket = it },
                                    setCode = { code = it },
                                    permission = permission(),
                                    signUpCode = null,
                                )
                            }
                        }
                    },
                )
            }
            MigrationStep.SIGNUP_CODE -> {
                AccountText("Kromba isn't open to everyone yet. Enter the sign-up code you were given.")
                AccountField(
                    value = signUpCode,
                    onValueChange = {
                        signUpCode = it
                        error = null
                    },
                    label = "Sign-up code",
                    testTag = "account-signup-code",
                    keyboardType = KeyboardType.Ascii,
                    onDone = {
                        if (signUpCode.isNotBlank()) {
                            // The keyboard Done action and the button below both start the same
                            // migrate. launch's busy check lets only one run at a time.
                            launch(scope, busy, { busy = it }, { error = it }, { launching = it }) {
                                migrate(
                                    keeper = keeper,
                                    onCodeAccepted = onCodeAccepted,
                                    onDone = onDone,
                                    ticket = { ticket },
                                    setStep = { step = it },
                                    email = { email },
                                    password = { password },
                                    setError = { error = it },
                                    setTicket = { ticket = it },
                                    setCode = { code = it },
                                    permission = Permission.Code(signUpCode),
                                    signUpCode = signUpCode,
                                )
                            }
                        }
                    },
                )
                AccountError(error)
                SheetButton(
                    label = "Continue",
                    testTag = "account-continue",
                    enabled = !busy && signUpCode.isNotBlank(),
                    onClick = {
                        launch(scope, busy, { busy = it }, { error = it }, { launching = it }) {
                            migrate(
                                keeper = keeper,
                                onCodeAccepted = onCodeAccepted,
                                onDone = onDone,
                                ticket = { ticket },
                                setStep = { step = it },
                                email = { email },
                                password = { password },
                                setError = { error = it },
                                setTicket = { ticket = it },
                                setCode = { code = it },
                                permission = Permission.Code(signUpCode),
                                signUpCode = signUpCode,
                            )
                        }
                    },
                )
            }
        }
        // Only the password and sign-up steps show this progress. The EMAIL and CODE steps receive
        // busy through their own composables instead.
        if (busy && step != MigrationStep.EMAIL && step != MigrationStep.CODE) {
            AccountProgress("Setting up your account…")
        }
    }
}

/**
 * Starts one step at a time. It returns at once if a step is already busy; otherwise it sets busy,
 * clears the error, runs block in scope and records the job. An exception other than cancellation
 * becomes WAITING_FOR_CONNECTION. The finally block clears busy on every ending, including
 * cancellation from goBack.
 */
private fun launch(
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setLaunching: (Job?) -> Unit,
    block: suspend () -> Unit,
) {
    if (busy) return // A step is already in flight.
    setBusy(true)
    setError(null)
    val job = scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure shows as waiting for a connection.
            setError(WAITING_FOR_CONNECTION)
        } finally {
            setBusy(false)
        }
    }
    setLaunching(job)
}

/**
 * Asks for a code until requestCode returns true, showing WAITING_FOR_CONNECTION and pausing
 * RETRY_MS between tries. A steady false loops until the job is cancelled, and exceptions go up to
 * launch. On success it clears the error, the typed code and any ticket, so an older ticket cannot
 * be used with the new code, and then moves to CODE.
 */
internal suspend fun sendCode(
    keeper: AccountKeeper,
    email: () -> String,
    setError: (String?) -> Unit,
    setCode: (String) -> Unit,
    setTicket: (String?) -> Unit,
    setStep: (MigrationStep) -> Unit,
) {
    // The code is requested in a loop so a dropped connection delays rather
    // than fails.
    while (!keeper.requestCode(email())) {
        setError(WAITING_FOR_CONNECTION)
        delay(RETRY_MS)
    }
    setError(null)
    setCode("")
    setTicket(null)
    setStep(MigrationStep.CODE)
}

/**
 * Exchanges email and code for a ticket, retrying every RETRY_MS while the result is Offline. A
 * Ticket is stored and moves the screen to PASSWORD. WrongCode and TooMany set a message and keep
 * the current step. Any other result changes nothing here.
 */
internal suspend fun takeTicket(
    keeper: AccountKeeper,
    email: () -> String,
    code: () -> String,
    setError: (String?) -> Unit,
    setTicket: (String?) -> Unit,
    setStep: (MigrationStep) -> Unit,
) {
    var result = keeper.ticket(email(), code())
    while (result is TicketResult.Offline) {
        setError(WAITING_FOR_CONNECTION)
        delay(RETRY_MS)
        result = keeper.ticket(email(), code())
    }
    when (result) {
        is TicketResult.Ticket -> {
            setError(null)
            setTicket(result.ticket)
            setStep(MigrationStep.PASSWORD)
        }
        TicketResult.WrongCode -> setError("That code didn't work. Check it, or send a new one.")
        TicketResult.TooMany -> setError("Too many tries. Wait a minute and try again.")
        else -> Unit
    }
}

/**
 * Completes the account setup with the ticket, email, password and permission, retrying every
 * RETRY_MS while the result is Offline. The result decides the outcome: success calls onDone, a
 * refused permission asks for a sign-up code, an expired code sends a new one, an existing account
 * or a timeout returns to EMAIL, and any remaining result shows signUpErrorText.
 */
internal suspend fun migrate(
    keeper: AccountKeeper,
    onCodeAccepted: suspend (String) -> Unit,
    ticket: () -> String?,
    setStep: (MigrationStep) -> Unit,
    email: () -> String,
    password: () -> String,
    setError: (String?) -> Unit,
    setTicket: (String?) -> Unit,
    setCode: (String) -> Unit,
    permission: Permission?,
    signUpCode: String?,
    onDone: () -> Unit = {},
) {
    // Offline retries here. NeedNewCode sends a fresh code.
    var result: SignUpResult
    do {
        // The ticket is read again on every round. If it has become null, the screen moves to CODE
        // and returns before any call is made.
        val validTicket = ticket() ?: run {
            setStep(MigrationStep.CODE)
            return
        }
        result = keeper.migrateWithTicket(email(), validTicket, permission,
            password())
        if (result == SignUpResult.Offline) {
            setError(WAITING_FOR_CONNECTION)
            delay(RETRY_MS)
        }
    } while (result == SignUpResult.Offline)
    when (result) {
        SignUpResult.Done -> {
            // Hand the sign-up code on; a failure there is ignored.
            if (signUpCode != null) {
                try {
                    // The sign-up code is handed on before onDone. A failure there does not stop
                    // the migration from finishing.
                    onCodeAccepted(signUpCode)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Ignored.
                }
            }
            onDone()
        }
        SignUpResult.PermissionRefused -> {
            // Sign-up needs a code: ask for one.
            if (signUpCode != null) setError("That sign-up code didn't work. Check it and try again.")
            setStep(MigrationStep.SIGNUP_CODE)
        }
        SignUpResult.NeedNewCode -> {
            sendCode(keeper, email, setError, setCode, setTicket, setStep)
            // This message is set after sendCode because sendCode clears the error once it
            // succeeds. In the other order the message would be lost.
            setError("That code has expired. Send a new one.")
        }
        SignUpResult.Exists -> {
            setStep(MigrationStep.EMAIL)
            setError("This email already has an account. Use a different email for this phone.")
        }
        SignUpResult.TimedOut -> {
            // Clearing both the ticket and the code means the user must request a new code after
            // entering the email again.
            setTicket(null)
            setCode("")
            setStep(MigrationStep.EMAIL)
            setError("That sign-up timed out. Enter your email again.")
        }
        else -> setError(signUpErrorText(result))
    }
}
