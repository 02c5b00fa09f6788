/*
 * Draws a pill-shaped choice chip that keeps no state. The caller decides selected, and onClick
 * only reports the tap. The selected flag drives the fill or outline, the text colour and the
 * accessibility selected property together. The caller's modifier starts the chain, so its sizing
 * applies to the whole chip.
 */
package dev.tasks.app.ui.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing

/**
 * A choice chip in a sheet, at least [height] tall. The selected chip is filled with [tint]
 * and has white text; the others are outlined with muted text.
 */
@Composable
fun SheetChip(
    label: String,
    selected: Boolean,
    tint: Color,
    height: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = TasksTheme.colors
    // The corner radius is half the minimum height, so a chip exactly at height is a full pill.
    // For example, a 32 dp height gives 16 dp corners. A chip grown taller by larger text keeps
    // the 16 dp corners and looks less round.
    val shape = RoundedCornerShape(height / 2)
    Box(
        modifier = modifier
            .heightIn(min = height)
            .focusRing()
            .clip(shape)
            .semantics { this.selected = selected }
            .clickable(role = Role.Button, onClick = onClick)
            .then(if (selected) Modifier.background(tint, shape) else Modifier.border(1.dp, colors.border, shape))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps a long label from adding lines and raising the chip. With the default
        // overflow, the extra text is cut off.
        Text(label, color = if (selected) Color.White else colors.muted, maxLines = 1, style = TasksType.body)
    }
}
