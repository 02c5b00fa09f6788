/*
 * Draws the bordered single-line input of the sheets with BasicTextField and its own decoration
 * box rather than a Material text field. The caller owns the text. value comes in and each edit
 * goes out through onValueChange, so the field shows an edit only after the caller stores it and
 * recomposes. Colours come from TasksTheme and the text style from TasksType.
 */
package dev.tasks.app.ui.sheet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType

/**
 * A bordered single-line field for a name, a link or a code. [placeholder] shows while the
 * field is empty; [capitalize] starts each word with a capital. The keyboard's Done runs
 * [onDone].
 */
@Composable
fun NameField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
    capitalize: Boolean = true,
    onDone: () -> Unit = {},
) {
    // Read once per composition so the text, cursor, border and placeholder all take the current
    // theme's colours.
    val colors = TasksTheme.colors
    // capitalize also switches autocorrect, so passing false for a link or code turns off both
    // word capitals and autocorrection. The keyboard always shows Done, and that action runs only
    // the given onDone lambda.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        textStyle = TasksType.body.copy(color = colors.ink),
        singleLine = true,
        cursorBrush = SolidColor(colors.accent),
        keyboardOptions = KeyboardOptions(
            capitalization = if (capitalize) KeyboardCapitalization.Words else KeyboardCapitalization.None,
            autoCorrectEnabled = capitalize,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .border(BorderStroke(1.dp, colors.border), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is tested against value, not against what is drawn, and a value
                // of only spaces counts as not empty, so it hides the placeholder. The placeholder
                // is drawn in the same Box before inner, so the text and cursor sit on top of it.
                if (value.isEmpty()) Text(placeholder, color = colors.faint, style = TasksType.body)
                // inner is the editable text itself, and the decoration box must call it or the
                // field cannot be typed into.
                inner()
            }
        },
    )
}
