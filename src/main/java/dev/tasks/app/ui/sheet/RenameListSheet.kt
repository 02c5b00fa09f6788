/*
 * Lets the user rename a list in a sheet with one text field, a Rename button and an error line.
 * Pressing Done on the keyboard or tapping the button both call the local submit function. It runs
 * the suspend rename callback in a coroutine and turns any failure into text through
 * renameListError. The name, error and submitting states are read during composition, so changing
 * them recomposes the border colour, placeholder, button state and error line.
 */
package dev.tasks.app.ui.sheet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import kotlinx.coroutines.launch
import uniffi.tasks_core.CoreException

/** Maps a rename failure to user-facing copy. */
fun renameListError(error: Throwable): String =
    if (error is CoreException.InvalidName) "Use a name of 1 to 80 characters."
    else "Couldn't rename the list."

/**
 * Renames a list, prefilled with its current name and focused on open. The
 * entered text is `rememberSaveable` so an in-progress edit survives a config
 * change. Submitting runs [onRename] and shows its failure, if any, below the
 * field.
 */
@Composable
fun RenameListSheet(
    current: String,
    onRename: suspend (String) -> Result<Unit>,
    onDismiss: () -> Unit,
) {
    // Theme colours are read once per composition and used for the text, cursor, border,
    // placeholder and button.
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()
    // remember keeps one FocusRequester across recompositions, so the LaunchedEffect and the
    // field's modifier use the same instance.
    val focus = remember { FocusRequester() }
    val name = rememberSaveable { mutableStateOf(current) }
    // The error survives a configuration change with the name, so a shown failure stays next to
    // the text that caused it.
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, not saveable, so the in-flight flag starts again at false after a
    // configuration change.
    val submitting = remember { mutableStateOf(false) }

    // Both the IME Done action and the Rename button call this. Only the button is disabled while
    // submitting, so the guard below is what stops a second Done press from starting a second
    // rename.
    fun submit() {
        if (submitting.value) return
        // Names are passed exactly as entered, untrimmed.
        val typed = name.value
        // Set before launching so a second call in the same frame already sees the flag and
        // returns.
        submitting.value = true
        scope.launch {
            try {
                // typed was captured before launch, so edits made while the rename runs don't
                // change the name that is sent.
                val result = onRename(typed)
                // Only a failed Result sets the error. For example, CoreException.InvalidName
                // gives "Use a name of 1 to 80 characters." and any other throwable gives
                // "Couldn't rename the list." A successful result leaves the error untouched.
                result.exceptionOrNull()?.let { error.value = renameListError(it) }
            } finally {
                // finally clears the flag whether onRename returns a Result or throws, so the
                // button and Done work again afterwards.
                submitting.value = false
            }
        }
    }

    // Focus the field on open.
    LaunchedEffect(Unit) { focus.requestFocus() }

    Sheet(onDismiss = onDismiss, title = "Rename list") {
        Column(
            modifier =
                Modifier.fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each edit clears the error, so the border goes back from the danger colour to
                // the normal border colour at the first keystroke after a failure.
                BasicTextField(
                    value = name.value,
                    onValueChange = {
                        name.value = it
                        error.value = null
                    },
                    modifier = Modifier.weight(1f).focusRequester(focus).testTag("rename-list-name"),
                    textStyle = TasksType.body.copy(color = colors.ink),
                    keyboardOptions =
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Done,
                        ),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.accent),
                    decorationBox = { inner ->
                        Box(
                            modifier =
                                Modifier.fillMaxWidth()
                                    .heightIn(min = 44.dp)
                                    .border(
                                        BorderStroke(
                                            1.dp,
                                            if (error.value != null) colors.danger else colors.border,
                                        ),
                                        RoundedCornerShape(8.dp),
                                    )
                                    .padding(horizontal = 12.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The placeholder shows only while the text is empty. Typing one
                            // character removes it.
                            if (name.value.isEmpty()) {
                                Text(text = "List name", color = colors.faint, style = TasksType.body)
                            }
                            // inner() comes after the placeholder inside the Box, so the editable
                            // text and cursor are drawn on top of it.
                            inner()
                        }
                    },
                )
                // The button stays visible while a rename runs, but its clickable is disabled, so
                // taps do nothing until the finally block resets submitting.
                Box(
                    modifier =
                        Modifier.heightIn(min = 44.dp)
                            .widthIn(min = 56.dp)
                            .focusRing()
                            .clip(RoundedCornerShape(8.dp))
                            .background(colors.accent)
                            .clickable(enabled = !submitting.value, role = Role.Button) { submit() }
                            .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "Rename", color = Color.White, style = TasksType.body)
                }
            }
            // The error Text is composed only while an error is set, so the column has no blank
            // row when there is none.
            error.value?.let {
                Text(
                    text = it,
                    modifier = Modifier.testTag("rename-list-error"),
                    color = colors.danger,
                    style = TasksType.body,
                )
            }
        }
    }
}
