/*
 * Shows a sheet with a single-line category-name field and an Add button. The keyboard's Done
 * action and the button both call submit, which skips blank names. While an add call is still
 * running, a shared submitting flag makes submit ignore repeat calls and disables the button. The
 * field asks for focus once, when the sheet first enters composition.
 */
package dev.tasks.app.ui.sheet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The "New category" sheet.
 */
@Composable
fun CategorySheet(onAdd: suspend (String) -> Boolean, onDismiss: () -> Unit) {
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()
    val requester = remember { FocusRequester() }
    // rememberSaveable keeps the typed name across activity recreation, while submitting below
    // uses plain remember, so a recreated sheet always starts out not submitting.
    val text = rememberSaveable { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Keyed on Unit, so focus is requested once per entry into composition and not again on each
    // recomposition.
    LaunchedEffect(Unit) { requester.requestFocus() }

    Sheet(onDismiss, "New category") {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.weight(1f)
                    .focusRequester(requester)
                    .testTag("category-name"),
                textStyle = TasksType.body.copy(color = colors.ink),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { submit(scope, text, submitting, onAdd) }),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .border(BorderStroke(1.dp, colors.border), RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The hint shows only when the text is exactly empty, so a single space
                        // hides it even though submit would reject that value as blank.
                        if (text.value.isEmpty()) Text("Category name", color = colors.faint, style = TasksType.body)
                        inner()
                    }
                },
            )
            Box(
                modifier = Modifier.heightIn(min = 44.dp).widthIn(min = 56.dp)
                    .focusRing().clip(RoundedCornerShape(8.dp)).background(colors.accent)
                    .clickable(role = Role.Button, enabled = !submitting.value) {
                        // The button is disabled while submitting, but the Done action above has
                        // no such guard, so the submitting check inside submit is what stops a
                        // second call from the keyboard.
                        submit(scope, text, submitting, onAdd)
                    }.padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Add", color = Color.White, style = TasksType.body) }
        }
    }
}

/**
 * Starts one onAdd call in the sheet's coroutine scope and keeps submitting true for as long as
 * that call runs.
 */
private fun submit(
    scope: CoroutineScope,
    text: MutableState<String>,
    submitting: MutableState<Boolean>,
    onAdd: suspend (String) -> Boolean,
) {
    val name = text.value
    // For example, "  " is blank and returns here, and a second tap during a pending call sees
    // submitting as true and returns too.
    if (name.isBlank() || submitting.value) return
    // This is set before the launch, so a tap that arrives before the coroutine starts already
    // sees true.
    submitting.value = true
    scope.launch {
        try {
            onAdd(name)
        } finally {
            // finally clears the flag even if onAdd throws or the coroutine is cancelled when the
            // scope leaves composition, so the button never stays stuck disabled.
            submitting.value = false
        }
    }
}
