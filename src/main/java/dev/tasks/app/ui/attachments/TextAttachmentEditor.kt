/*
 * Shows a dialog for creating or editing a text attachment. The name and body live in local state
 * that starts from the draft. The body's UTF-8 size is measured on every recomposition, and that
 * size decides whether Save is enabled and whether a warning appears. Field draws the bordered
 * inputs, and Action draws the Cancel and Save buttons.
 */
package dev.tasks.app.ui.attachments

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import kotlin.text.Charsets

// Maximum body size in UTF-8 bytes.
internal const val TextBodyLimit = 1024 * 1024

@Composable
fun TextAttachmentEditor(draft: TextDraft, onSave: (String, String) -> Unit, onCancel: () -> Unit) {
    // These values are remembered without keys, so they hold the first draft's values even if a
    // different draft is passed to this function later.
    var name by remember { mutableStateOf(draft.name) }
    var body by remember { mutableStateOf(draft.body) }
    val colors = TasksTheme.colors
    // The limit counts bytes, not characters. For example, 524,289 copies of "é" take 1,048,578
    // bytes, which is more than 1,048,576, so that body counts as over the limit.
    val overLimit = body.toByteArray(Charsets.UTF_8).size > TextBodyLimit
    // A body of only whitespace cannot be saved, and neither can a body over the limit.
    val canSave = body.isNotBlank() && !overLimit
    // Dismissing the dialog calls onCancel, so any edits are dropped. Turning off the platform
    // width lets the column fill the window, with a 16dp margin on each side.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .background(colors.surface, RoundedCornerShape(12.dp))
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A null replacesId means a new attachment.
            Text(text = if (draft.replacesId == null) "New text" else "Edit text", color = colors.ink, style = TasksType.title)
            Field(name, { name = it }, "text-name", true, 38.dp)
            // The body field is at least 120dp tall. The box caps it at 320dp and scrolls any text
            // beyond that.
            Box(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                Field(body, { body = it }, "text-body", false, 120.dp)
            }
            if (overLimit) Text("This text is over 1 MB.", Modifier.testTag("text-limit"), colors.danger, style = TasksType.date)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Action("Cancel", colors.muted, "text-cancel", true, onCancel)
                // The name is trimmed before saving, and an empty result becomes "Text". For
                // example, "  " is saved as "Text". The body is passed on exactly as typed.
                Action("Save", colors.accent, "text-save", canSave) { onSave(name.trim().ifEmpty { "Text" }, body) }
            }
        }
    }
}

/**
 * Wraps BasicTextField in a bordered box with sentence capitalization. A single-line field is
 * centred vertically, while a multi-line field starts at the top.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    tag: String,
    singleLine: Boolean,
    minHeight: Dp,
) {
    val colors = TasksTheme.colors
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        textStyle = TasksType.body.copy(color = colors.ink),
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        singleLine = singleLine,
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight)
                    .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
            ) { inner() }
        },
    )
}

/**
 * A clickable label at least 44dp tall with a focus ring. When disabled, it ignores clicks and its
 * label is drawn in the faint color.
 */
@Composable
private fun Action(label: String, color: Color, tag: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.heightIn(min = 44.dp).testTag(tag).focusRing()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) color else TasksTheme.colors.faint, style = TasksType.body, maxLines = 1)
    }
}
