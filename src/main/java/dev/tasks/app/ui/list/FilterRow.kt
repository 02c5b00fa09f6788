/*
 * Renders the task list's filter controls as one horizontally scrolling row of pill chips whose
 * active state comes entirely from the caller's ListFilter, with each tap reported through a
 * callback rather than kept here. FilterRow decides which chips appear and which are active, Chip
 * draws a single pill, and DayChip builds a two-part pill for a picked day. A picked day takes
 * precedence: while it is set, no range or overdue chip shows as active, and overdueOnly in turn
 * suppresses the range chips.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import java.time.LocalDate
import uniffi.tasks_core.DateRange
import uniffi.tasks_core.ListFilter

/**
 * The order of this list sets the left-to-right order of the range chips, and each range is paired
 * with its visible label.
 */
private val Ranges = listOf(
    DateRange.TODAY to "Today",
    DateRange.WEEK to "This week",
    DateRange.MONTH to "This month",
    DateRange.UPCOMING to "Upcoming",
)

/**
 * A horizontally scrolling row of filter chips. When a specific [pickedDay] is set the
 * range chips lose their active state and a dismissible [DayChip] takes the leading slot.
 */
@Composable
fun FilterRow(
    filter: ListFilter,
    overdueCount: Int,
    onRange: (DateRange) -> Unit,
    onOverdue: () -> Unit,
    onMine: () -> Unit = {},
    modifier: Modifier = Modifier,
    pickedDay: LocalDate? = null,
    today: LocalDate? = null,
    onClearDay: () -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The day chip leads the row, so it appears before the range chips whenever a day is
        // picked.
        if (pickedDay != null) {
            DayChip(date = pickedDay, today = today, onClear = onClearDay)
        }
        // With range WEEK, overdueOnly false and no picked day, only "This week" is active; set
        // overdueOnly and none are, even though filter.range still holds WEEK.
        Ranges.forEach { (range, label) ->
            Chip(
                label = label,
                active = pickedDay == null && !filter.overdueOnly && filter.range == range,
                tint = TasksTheme.colors.accent,
                onClick = { onRange(range) },
            )
        }
        // Mine ignores pickedDay and overdueOnly, so it can show active next to a day chip or the
        // overdue chip.
        Chip(label = "Mine", active = filter.mine, tint = TasksTheme.colors.accent, onClick = onMine)
        // A count of zero or less omits the chip entirely, even if filter.overdueOnly is still
        // set.
        if (overdueCount > 0) {
            Chip(
                label = "$overdueCount overdue",
                active = pickedDay == null && filter.overdueOnly,
                tint = TasksTheme.colors.danger,
                onClick = onOverdue,
            )
        }
    }
}

@Composable
fun Chip(label: String, active: Boolean, tint: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = TasksTheme.colors
    val shape = RoundedCornerShape(11.dp)
    // Clip comes before clickable so the press ripple stays inside the rounded shape, and padding
    // comes last so the fill or border spans the padded area.
    Box(
        modifier = modifier
            .heightIn(min = 22.dp)
            .focusRing()
            .clip(shape)
            .semantics { selected = active }
            .clickable(role = Role.Button, onClick = onClick)
            .then(
                if (active) {
                    // An active chip is filled with its tint, which is why its text switches to
                    // white.
                    Modifier.background(tint, shape)
                } else {
                    // Inactive chips ignore the tint for the outline and always use the theme
                    // border colour.
                    Modifier.border(1.dp, colors.border, shape)
                },
            )
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = when {
                active -> Color.White
                // A chip tinted with the danger colour keeps danger-coloured text while inactive,
                // so the overdue chip stays red; any other tint falls back to muted text.
                tint == colors.danger -> colors.danger
                else -> colors.muted
            },
            maxLines = 1,
            style = TasksType.body,
        )
    }
}

// Chip shown while a specific day is picked: the day label plus a 44dp clear target
// on its trailing edge that holds the "×" half of the pill.
@Composable
private fun DayChip(date: LocalDate, today: LocalDate?, onClear: () -> Unit) {
    val colors = TasksTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Left half of the pill, rounded only on its start corners so it meets the right half
        // flush.
        Box(
            modifier = Modifier
                .heightIn(min = 22.dp)
                .background(
                    colors.accent,
                    RoundedCornerShape(topStart = 11.dp, bottomStart = 11.dp, topEnd = 0.dp, bottomEnd = 0.dp),
                )
                .padding(start = 10.dp, end = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The test tag lets UI tests find the label text.
            Text(
                text = pickedDayText(date, today),
                modifier = Modifier.testTag("day-chip"),
                color = Color.White,
                maxLines = 1,
                style = TasksType.body,
            )
        }
        // The 44dp touch target is larger than the 22dp visible half; CenterStart pins that half
        // to the label's end so the pill reads as one shape.
        Box(
            modifier = Modifier
                .size(44.dp)
                .testTag("day-chip-close")
                .focusRing()
                .semantics { contentDescription = "Clear picked day" }
                .clickable(role = Role.Button, onClick = onClear),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Visible right half, 22dp wide with rounded end corners, mirroring the label half.
            Box(
                modifier = Modifier
                    .heightIn(min = 22.dp)
                    .width(22.dp)
                    .background(
                        colors.accent,
                        RoundedCornerShape(topEnd = 11.dp, bottomEnd = 11.dp, topStart = 0.dp, bottomStart = 0.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "×", color = Color.White, maxLines = 1, style = TasksType.body)
            }
        }
    }
}
