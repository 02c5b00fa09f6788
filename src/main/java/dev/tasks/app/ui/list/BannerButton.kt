/*
 * Draws a clickable text label that serves as a banner's action button, in the caller's color,
 * kept at least 44dp tall for touch.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing

/** A text button in [color] for banners, with a 44dp touch target. */
@Composable
fun BannerButton(
    label: String,
    testTag: String,
    color: Color,
    onClick: () -> Unit,
) {
    // Modifier order matters here: padding comes after clickable, so the padded area is part of
    // the tap target, and heightIn before them keeps the whole target at least 44dp tall.
    Text(
        label,
        color = color,
        style = TasksType.body,
        modifier = Modifier
            .testTag(testTag)
            .heightIn(min = 44.dp)
            .focusRing()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
    )
}
