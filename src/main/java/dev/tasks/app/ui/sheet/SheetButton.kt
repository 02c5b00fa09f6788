/*
 * Draws a tappable labelled box that serves as the sheets' button, in a filled or an outlined form
 * chosen by primary. Order in the modifier chain matters. clip comes before clickable, so the
 * press ripple keeps the rounded shape, and padding follows clickable, so the padded area also
 * takes taps.
 */
package dev.tasks.app.ui.sheet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing

/**
 * The button of sheets and account pages. A [primary] button is filled with the
 * accent; the other kind is outlined with accent text. A disabled button greys out and
 * ignores taps.
 */
@Composable
fun SheetButton(
    label: String,
    testTag: String,
    enabled: Boolean = true,
    primary: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = TasksTheme.colors
    // One shape is shared by clip, background and border, so the ripple, fill and outline all have
    // the same 8 dp corners.
    val shape = RoundedCornerShape(8.dp)
    // These are minimums, 44 dp high and 56 dp wide. A longer label widens the box past 56 dp.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .widthIn(min = 56.dp)
            .focusRing()
            .clip(shape)
            .then(
                when {
                    // Only the filled kind changes its background with enabled, from accent to
                    // faint. The outlined kind keeps the same border in both states and shows
                    // disabled only through its text colour.
                    primary -> Modifier.background(if (enabled) colors.accent else colors.faint, shape)
                    else -> Modifier.border(BorderStroke(1.dp, colors.border), shape)
                },
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = when {
                // Primary text stays white in both states, and the faint fill is what marks it
                // disabled. Outlined text goes from accent to faint.
                primary -> Color.White
                enabled -> colors.accent
                else -> colors.faint
            },
            style = TasksType.body,
        )
    }
}
