/*
 * Provides the composable building blocks for the account screens: a page shell with a
 * fixed-height header row over a scrolling column, plus text, error, loading, progress and input
 * primitives. Callers pass their page body as a ColumnScope lambda to AccountPage, which stacks
 * each child with 12-dp gaps, and the other helpers can be placed inside that lambda. Colors come
 * from TasksTheme.colors and type styles from TasksType, so every piece follows the theme. Each
 * element carries a test tag, fixed for error, loading and progress, and supplied by the caller
 * for the page, fields and optional text.
 */
package dev.tasks.app.ui.account

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing

/**
 * Shared shell + primitives for the account sub-pages. Every page has a 50-dp title
 * bar — back arrow + title when [onBack] is given, title-only otherwise — over a
 * scrolling content column.
 */
@Composable
internal fun AccountPage(
    title: String,
    testTag: String,
    onBack: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = TasksTheme.colors
    Column(Modifier.fillMaxSize().testTag(testTag)) {
        // With a back button the 50-dp square supplies the left inset, so the start padding drops
        // to 0. The title then begins 50 dp from the edge, against 16 dp without one.
        Row(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(start = if (onBack == null) 16.dp else 0.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                // The square matches the row height, giving a full-height tap target. Role.Button
                // makes accessibility services announce it as a button.
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .focusRing()
                        .clickable(role = Role.Button, onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = colors.ink,
                    )
                }
            }
            // heading() marks the title as a heading for screen readers, so users can jump to it.
            Text(
                title,
                color = colors.ink,
                style = TasksType.title,
                modifier = Modifier.semantics { heading() },
            )
        }
        // verticalScroll comes before padding, so the 16/8-dp inset sits inside the scrolled
        // content and moves with it instead of staying fixed around the viewport.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
}

@Composable
internal fun AccountText(text: String, tag: String? = null) {
    // When no tag is given, a bare Modifier is used, so no test-tag node is added.
    Text(
        text,
        color = TasksTheme.colors.ink,
        style = TasksType.body,
        modifier = if (tag != null) Modifier.testTag(tag) else Modifier,
    )
}

/** Danger-tinted inline error line, or nothing when there is no error. */
@Composable
internal fun AccountError(text: String?) {
    // A null error emits no child at all, so the column adds no empty line and no extra 12-dp gap.
    if (text != null) {
        Text(
            text,
            color = TasksTheme.colors.danger,
            style = TasksType.body,
            modifier = Modifier.testTag("account-error"),
        )
    }
}

@Composable
internal fun AccountLoading() {
    // Fills the space it is given and centers a muted placeholder line in it.
    Box(Modifier.fillMaxSize().testTag("account-loading"), contentAlignment = Alignment.Center) {
        Text("Loading…", color = TasksTheme.colors.muted, style = TasksType.body)
    }
}

@Composable
internal fun AccountProgress(text: String) {
    // Muted color separates status text from ink body text and danger-colored errors.
    Text(
        text,
        color = TasksTheme.colors.muted,
        style = TasksType.body,
        modifier = Modifier.testTag("account-progress"),
    )
}

/** A bordered single-line (or multi-line) text field matching the account-page style. */
@Composable
internal fun AccountField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    testTag: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction = ImeAction.Done,
    minLines: Int = 1,
    onDone: () -> Unit = {},
) {
    val colors = TasksTheme.colors
    // singleLine is derived from minLines. With 1 the field stays on one line, and with 3 it wraps
    // and starts three lines tall. Only the Done action is routed to onDone. Autocorrect and
    // auto-capitalization are off, so text is entered exactly as typed.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = minLines == 1,
        minLines = minLines,
        textStyle = TasksType.body.copy(color = colors.ink),
        cursorBrush = SolidColor(colors.accent),
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction,
            autoCorrectEnabled = false,
            capitalization = KeyboardCapitalization.None,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .border(BorderStroke(1.dp, colors.border), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The label doubles as a placeholder, shown only while the value is empty. It is
                // drawn before inner() so the cursor layers over it. The label is also set as the
                // field's contentDescription, so screen readers still get it once text hides the
                // placeholder.
                if (value.isEmpty()) Text(label, color = colors.faint, style = TasksType.body)
                inner()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = label }
            .testTag(testTag),
    )
}
