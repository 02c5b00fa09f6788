/*
 * Draws the row under a parent group that either shows a tappable "+ Subtask" label or an inline
 * text field, chosen by `open`. The caller owns `open`: onOpen asks to show the field, onClose
 * asks to hide it, and onAdd is a suspending callback whose Boolean result says whether the
 * subtask was accepted. The field's text and focus history are remembered per groupId, so a
 * different group starts with an empty field and a new focus request.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import kotlinx.coroutines.launch

// A child row directly under its parent: a full-height stem in the parent's
// ink, a 44dp lead well, then the trailing content — the "+ Subtask"
// affordance, or the just-opened input.
@Composable
fun SubtaskRow(
    groupId: String,
    ink: Color,
    open: Boolean,
    onOpen: () -> Unit,
    onAdd: suspend (String) -> Boolean,
    onClose: () -> Unit,
) {
    val colors = TasksTheme.colors
    val set_table = Modifier
        .fillMaxWidth()
    // The open row's minimum height is the theme row height plus 12dp, which leaves room for the
    // 34dp bordered field. IntrinsicSize.Min gives the row a bounded height, so children using
    // fillMaxHeight can stretch to it.
    Row(
        modifier = set_table.then(
            Modifier
                .heightIn(min = if (open) TasksTheme.rowHeight + 12.dp else TasksTheme.rowHeight)
                .height(IntrinsicSize.Min)
                .padding(start = 32.dp)
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stem fills the row's full height, so it stays unbroken as the row grows when opened.
        Box(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(ink)
        )
        Box(Modifier.width(44.dp)) // leadwell — inherits the stem, no mark of its own
        if (open) {
            // Inline edit: each Done adds one subtask and clears the field
            // for the next one. Blur closes; an empty Done closes.
            val scope = rememberCoroutineScope()
            val focus = remember { FocusRequester() }
            // Keyed on groupId, so if this row is reused for another group the draft text resets
            // to empty.
            var text by remember(groupId) { mutableStateOf("") }
            // The focus callback also reports the starting unfocused state, before the focus
            // request lands. Closing only after a real focus was seen keeps the row from shutting
            // the moment it opens.
            var wasFocused by remember(groupId) { mutableStateOf(false) }
            // requestFocus throws when the requester is not yet attached to a node. runCatching
            // swallows that, and the field is simply left unfocused.
            LaunchedEffect(groupId) { runCatching { focus.requestFocus() } }
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                textStyle = TasksType.body.copy(color = colors.ink),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    if (text.isBlank()) {
                        onClose() // empty Done closes
                    } else {
                        val typed = text
                        // The field is cleared before onAdd finishes, so the next subtask can be
                        // typed at once. For example, if "milk" is submitted and "eg" is typed
                        // before a false result, the field keeps "eg" and "milk" is dropped.
                        text = ""
                        // This scope is tied to the row's composition. If the row closes while
                        // onAdd is still running, the coroutine is cancelled and no text is put
                        // back.
                        scope.launch {
                            // A rejected add puts the text back unless something new was typed.
                            if (!onAdd(typed) && text.isEmpty()) text = typed
                        }
                    }
                }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 16.dp)
                    .focusRequester(focus)
                    .onFocusChanged {
                        // Once the field has held focus, any later loss of focus closes the row,
                        // even while a draft is in it.
                        if (it.isFocused) {
                            wasFocused = true
                        } else if (wasFocused) onClose()
                    }
                    .testTag("subtask-field")
                    .semantics { contentDescription = "New subtask" },
                decorationBox = { inner ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 34.dp)
                            .border(BorderStroke(1.dp, colors.border), RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder is drawn before inner(), so the text field and its
                        // cursor render on top of it.
                        if (text.isEmpty()) {
                            Text("Subtask", style = TasksType.body, color = colors.faint)
                        }
                        inner()
                    }
                },
            )
        } else {
            // fillMaxHeight makes the whole row height tappable, not just the text height. The
            // focus ring is placed before clickable so it outlines the same area.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .testTag("subtask-add-$groupId")
                    .focusRing()
                    .clickable(role = Role.Button, onClick = onOpen)
                    .padding(end = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // A single line keeps the label from wrapping and growing the row.
                Text(
                    "+ Subtask",
                    style = TasksType.body,
                    color = colors.muted,
                    maxLines = 1,
                )
            }
        }
    }
}
