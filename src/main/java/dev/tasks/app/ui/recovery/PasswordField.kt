/*
 * Draws a single-line masked password input inside its own bordered box, with a placeholder and a
 * keyboard set up for passwords. The caller owns the text: value comes in, each edit goes out
 * through onValueChange, and nothing is stored here. The label does two jobs: it is the visible
 * placeholder while the field is empty and the semantics content description. The caller's
 * imeAction chooses which action key shows, but only a Done action calls onDone.
 */
package dev.tasks.app.ui.recovery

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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType

/**
 * A bordered, masked password field. [label] shows while it is empty and names it for
 * accessibility. Done (or Next) on the keyboard runs [onDone].
 */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    testTag: String,
    imeAction: ImeAction,
    onDone: () -> Unit,
) {
    // Takes these theme colours: ink for the typed text, accent for the cursor, border for the
    // outline and faint for the placeholder.
    val colors = TasksTheme.colors
    // BasicTextField brings no frame of its own, so the decorationBox below draws the border,
    // padding and minimum height.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label }.testTag(testTag),
        textStyle = TasksType.body.copy(color = colors.ink),
        singleLine = true,
        cursorBrush = SolidColor(colors.accent),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false,
            imeAction = imeAction,
        ),
        // Next moves on without submitting; only the last field's Done submits.
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .border(BorderStroke(1.dp, colors.border), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits in the same Box as the text and goes away at the first
                // character, because value is then not empty. The typed characters are shown
                // masked by PasswordVisualTransformation.
                if (value.isEmpty()) Text(label, color = colors.faint, style = TasksType.body)
                // The decoration box must call the inner text field exactly once, or the field
                // neither draws nor takes input.
                inner()
            }
        },
    )
}
