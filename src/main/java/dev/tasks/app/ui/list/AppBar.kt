/*
 * Draws the task list's top bar as one row: a leading slot, a date line that toggles a calendar,
 * and a settings button. The leading slot is either the caller's switcher or a fixed title.
 * datelineText produces the date string. The bar keeps no state of its own, and every tap is
 * passed up through a callback.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formats [date] as the upper-case date line shown in the app bar. */
internal fun datelineText(
    date: LocalDate,
    locale: Locale = Locale.getDefault(),
): String = date.format(DateTimeFormatter.ofPattern("EEE, MMM d", locale)).uppercase(locale)

/**
 * calendarOpen only changes the spoken state and click label, so the caller must update it after
 * onDateline fires for the announcements to stay correct.
 */
@Composable
internal fun AppBar(
    today: LocalDate,
    onOpenSettings: () -> Unit,
    switcher: (@Composable (Modifier) -> Unit)? = null,
    onDateline: () -> Unit = {},
    calendarOpen: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(start = 16.dp, end = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (switcher != null) {
            // The switcher and the date line both have weight 1f, so each gets up to half the
            // width left after the settings box; with fill = false the switcher may be narrower
            // than its half.
            switcher(Modifier.weight(1f, fill = false))
        } else {
            // The title has no weight, so it is measured at its natural width, and the date line
            // weighs only against what remains.
            Text("Kromba", style = TasksType.title, color = TasksTheme.colors.ink, maxLines = 1)
        }
        // With an English locale, a Tuesday, March 5 formats as "Tue, Mar 5" and is shown as "TUE,
        // MAR 5". The 44dp minimum height keeps a large touch target, while wrapContentHeight
        // centres the text within it.
        Text(
            text = datelineText(today),
            style = TasksType.headerLabel,
            color = TasksTheme.colors.muted,
            modifier =
                Modifier
                    .weight(1f)
                    .testTag("dateline")
                    .heightIn(min = 44.dp)
                    .focusRing()
                    // Role + stateDescription make it a toggle button announced as open or closed.
                    .semantics { stateDescription = if (calendarOpen) "Calendar open" else "Calendar closed" }
                    .clickable(
                        role = Role.Button,
                        onClickLabel = if (calendarOpen) "Close calendar" else "Open calendar",
                        onClick = onDateline,
                    )
                    .wrapContentHeight(Alignment.CenterVertically),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The fixed 44dp square keeps the settings touch target the same size whatever width the
        // other children take.
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .focusRing()
                    .clickable(role = Role.Button, onClick = onOpenSettings),
            contentAlignment = Alignment.Center,
        ) {
            // The contentDescription gives the icon-only button its spoken name.
            Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = TasksTheme.colors.muted)
        }
    }
}
