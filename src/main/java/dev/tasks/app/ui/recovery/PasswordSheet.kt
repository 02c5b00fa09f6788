package dev.tasks.app.ui.recovery

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import dev.tasks.app.ui.account.AccountPage
import dev.tasks.app.ui.account.AccountText
import dev.tasks.app.ui.account.PasswordStep
import java.io.IOException
import kotlinx.coroutines.launch
import uniffi.tasks_core.CoreException

/** The fewest characters a new password may have. */
const val MIN_PASSWORD_LENGTH = 8

const val PASSWORD_TOO_SHORT = "At least 8 characters."
const val PASSWORDS_DIFFER = "The two passwords don't match."

/** What is wrong with a new [password] typed twice, or null when it can be used. */
fun passwordProblem(password: String, again: String): String? = when {
    password.length < MIN_PASSWORD_LENGTH -> PASSWORD_TOO_SHORT
    password != again -> PASSWORDS_DIFFER
    else -> null
}

/**
 * Asks for a new password twice and saves it with [onSave]. A failure stays on the page with its
 * text: a refused length, a [ShownFailure] or an I/O message as given.
 */
@Composable
fun PasswordSheet(
    showBack: Boolean,
    onSave: suspend (String) -> Result<Unit>,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    AccountPage("Change password", "password-sheet", if (showBack) onBack else null) {
        AccountText("Choose a new password.")
        PasswordStep(
            password,
            {
                password = it
                error = null
            },
            again,
            {
                again = it
                error = null
            },
            true,
            error,
            busy,
        ) {
            if (busy) return@PasswordStep
            passwordProblem(password, again)?.let {
                error = it
                return@PasswordStep
            }
            busy = true
            scope.launch {
                val failure = try {
                    onSave(password).exceptionOrNull()
                } finally {
                    busy = false
                }
                error = when (failure) {
                    null -> null
                    is CoreException.InvalidName -> PASSWORD_TOO_SHORT
                    is ShownFailure, is IOException -> failure.message
                    else -> "Couldn't save your password. Try again."
                }
            }
        }
    }
}
