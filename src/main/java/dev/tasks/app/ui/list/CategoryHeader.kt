/*
 * Draws the header row for one task category: the name, or an inline rename field, then its
 * open-task count and, unless read-only, an add button and an options menu with Rename and Delete.
 * The caller decides when the header is in rename mode through `renaming`, and the header only
 * reports what the user asked for through its callbacks. RenameField reports one outcome each time
 * it is shown: onRename when the keyboard's Done action fires, or onCancel on Back, Escape, losing
 * focus after having had it, or leaving composition. A shared `settled` flag enforces that single
 * outcome. HeaderButton supplies the 44dp tap target used for both the add and options buttons.
 */
package dev.tasks.app.ui.list

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.categoryInk
import dev.tasks.app.ui.theme.focusRing

import java.util.Locale

import uniffi.tasks_core.Section

@Composable
fun CategoryHeader(
    section: Section,
    renaming: Boolean = false,
    onAdd: () -> Unit = {},
    onStartRename: () -> Unit = {},
    onRename: (String) -> Unit = {},
    onCancelRename: () -> Unit = {},
    onDelete: () -> Unit = {},
    readOnly: Boolean = false,
) {
    // This state only opens and closes the options menu; because it uses `remember` rather than
    // `rememberSaveable`, an open menu does not survive a configuration change.
    var menuOpen by remember { mutableStateOf(false) }
    val colors = TasksTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.ground)
            .padding(top = 10.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = TasksTheme.rowHeight)
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The caller toggles `renaming`; tapping the title or choosing Rename only calls
                // onStartRename and does not switch modes here.
                if (renaming) {
                    RenameField(section.category.name, categoryInk(section.category.color), onRename, onCancelRename)
                } else {
                    // The name is uppercased only for display, and RenameField receives the
                    // original spelling. The title gets a click action only when not read-only.
                    Text(
                        text = section.category.name.uppercase(Locale.getDefault()),
                        style = TasksType.headerLabel,
                        color = categoryInk(section.category.color),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .testTag("category-title-" + section.category.id)
                            .then(if (!readOnly) Modifier.clickable(
                                onClickLabel = "Rename " + section.category.name,
                                onClick = onStartRename,
                            ) else Modifier),
                    )
                }
                // The count is shown as a plain number, so an openCount of 3 renders as "3", muted
                // next to the name.
                Text(
                    text = section.openCount.toString(),
                    style = TasksType.body,
                    color = colors.muted,
                    maxLines = 1,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // In read-only mode both controls are left out, so the row shows only the title and
            // count.
            if (!readOnly) HeaderButton("+", "Add task to ${section.category.name}", onAdd)
            // This Box gives the DropdownMenu an anchor at the options button.
            if (!readOnly) Box(contentAlignment = Alignment.TopStart) {
                HeaderButton("⋯", "${section.category.name} options") { menuOpen = true }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // The menu is closed before the callback runs, so it does not stay expanded
                    // while rename mode starts or the delete proceeds.
                    DropdownMenuItem(text = { Text("Rename") }, onClick = { menuOpen = false; onStartRename() })
                    DropdownMenuItem(text = { Text("Delete") }, onClick = { menuOpen = false; onDelete() })
                }
            }
        }
    }
}

@Composable
fun HeaderButton(glyph: String, description: String, onClick: () -> Unit) {
    // The box carries the spoken description, and the glyph's own semantics are cleared, so screen
    // readers announce the description rather than "+" or "⋯".
    Box(
        modifier = Modifier
            .width(44.dp)
            .heightIn(min = TasksTheme.rowHeight)
            .focusRing()
            .semantics { contentDescription = description }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, style = TasksType.body, color = TasksTheme.colors.muted, modifier = Modifier.clearAndSetSemantics {})
    }
}

@Composable
private fun RowScope.RenameField(
    name: String,
    ink: Color,
    onRename: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The whole name starts selected, so "Work" gets selection 0..4 and the first keystroke
    // replaces it. The state has no key, so a changed `name` does not reset text the user has
    // already typed.
    var value by remember { mutableStateOf(TextFieldValue(name, selection = TextRange(0, name.length))) }
    val focusRequester = remember { FocusRequester() }
    // The field starts unfocused until the focus request lands, and this flag keeps that initial
    // unfocused report from counting as a cancel.
    var sawFocus by remember { mutableStateOf(false) }
    // Guards against reporting both a rename and a cancel, or either one twice.
    var settled by remember { mutableStateOf(false) }
    // With a Unit key this runs once, when the field enters composition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // If the caller removes the field before any outcome is reported, this reports a cancel. After
    // a rename, `settled` is already true, so no cancel follows.
    DisposableEffect(Unit) { onDispose { if (!settled) { settled = true; onCancel() } } }
    // While the field is composed, the system Back gesture cancels the rename instead of
    // navigating.
    BackHandler { if (!settled) { settled = true; onCancel() } }
    BasicTextField(
        value = value,
        onValueChange = { value = it },
        singleLine = true,
        textStyle = TasksType.headerLabel.copy(color = ink),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            if (!settled) {
                settled = true
                // The text is passed exactly as typed, with no trimming or empty check here, so an
                // empty field reports "".
                onRename(value.text)
            }
        }),
        cursorBrush = SolidColor(ink),
        modifier = Modifier
            .weight(1f, fill = false)
            .widthIn(min = 80.dp)
            .focusRequester(focusRequester)
            .testTag("category-rename")
            .onFocusChanged {
                if (it.isFocused) {
                    sawFocus = true
                } else if (sawFocus && !settled) {
                    settled = true
                    onCancel()
                }
            }
            .onPreviewKeyEvent {
                // Escape on key-down is consumed (returns true) even when the rename is already
                // settled. Key-up events are not consumed.
                if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) {
                    if (!settled) {
                        settled = true
                        onCancel()
                    }
                    true
                } else {
                    // All other keys fall through to the text field's normal editing.
                    false
                }
            },
    )
}
