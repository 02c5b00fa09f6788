/*
 * Runs a two-step account recovery: the user enters recovery words, which `keeper.checkWords`
 * validates, then chooses a new password, and `keeper.recoverWithWords` signs them in and calls
 * `onDone` on success. All screen state lives in remembered Compose state. `launchStep` runs each
 * network step on the composition's coroutine scope and uses `busy` to let only one run at a time.
 * The top-bar back and the system back button share one handler. Failures about the words from the
 * final step send the user back to the words step with the error shown.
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.SignInResult
import dev.tasks.app.ui.recovery.passwordProblem
import dev.tasks.app.ui.sheet.SheetButton

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun WordsRecoveryScreen(
    keeper: AccountKeeper,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Lets the coroutine call the latest `onDone` even if the caller passes a new lambda while
    // recovery is still running.
    val currentOnDone by rememberUpdatedState(onDone)
    var step by remember { mutableStateOf(WordsStep.WORDS) }
    var words by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    /** Runs [block] unless a step is already running, marking [busy] and clearing [error]. */
    fun launchStep(block: suspend () -> Unit) {
        // A second tap while a step is running is ignored rather than starting a parallel request.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation, such as leaving the screen, is rethrown so it never shows as a
                // relay error. Any other exception becomes the single generic message.
                throw e
            } catch (_: Exception) {
                error = "Couldn't reach the relay. Try again."
            } finally {
                // Clears `busy` after success, failure or cancellation, so the buttons enable
                // again.
                busy = false
            }
        }
    }

    val onBackPressed: () -> Unit = {
        if (!busy) {
            error = null
            if (step == WordsStep.PASSWORD) step = WordsStep.WORDS else onBack()
        }
    }
    // Sends the system back button through the same logic as the page's own back action.
    BackHandler(onBack = onBackPressed)

    when (step) {
        WordsStep.WORDS -> AccountPage("Use recovery words", "words-recovery", onBackPressed) {
            AccountText("Enter the 12 words you wrote down when you signed up.")
            AccountField(
                value = words,
                onValueChange = {
                    words = it
                    error = null
                },
                label = "Recovery words",
                testTag = "account-words",
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Default,
                minLines = 3,
            )
            AccountError(error)
            SheetButton("Continue", "account-continue", enabled = !busy && words.isNotBlank()) {
                launchStep {
                    // A null result means the words were accepted. Anything else is turned into
                    // error text and keeps the user on this step.
                    val failure = keeper.checkWords(words)
                    if (failure == null) {
                        step = WordsStep.PASSWORD
                    } else {
                        error = signInErrorText(failure, words = true)
                    }
                }
            }
        }

        WordsStep.PASSWORD -> AccountPage("Set a new password", "words-new-password", onBackPressed) {
            AccountText(
                "Your old password is not needed. Choose a new one for signing in with your email.",
            )
            PasswordStep(
                password = password,
                onPassword = {
                    password = it
                    error = null
                },
                second = confirm,
                onSecond = {
                    confirm = it
                    error = null
                },
                again = true,
                error = error,
                busy = busy,
            ) {
                // The local password and confirmation check runs before any network call. If it
                // finds a problem, that message is shown and nothing is sent.
                passwordProblem(password, confirm)?.let {
                    error = it
                    return@PasswordStep
                }
                launchStep {
                    // The words kept from the first step are sent again together with the new
                    // password.
                    when (val result = keeper.recoverWithWords(words, password)) {
                        SignInResult.Done -> currentOnDone()
                        SignInResult.Unlock, SignInResult.WrongLength,
                        is SignInResult.UnknownWord,
                        -> {
                            // These failures concern the words, so go back to the words step.
                            step = WordsStep.WORDS
                            // The password and confirmation values stay in state, so they are
                            // still filled in if the user returns to this step.
                            error = signInErrorText(result, words = true)
                        }

                        else -> error = signInErrorText(result, words = true)
                    }
                }
            }
            // A progress indicator appears only on the password step. On the words step, the
            // disabled button is the only sign of work in progress.
            if (busy) AccountProgress("Getting your lists back…")
        }
    }
}
