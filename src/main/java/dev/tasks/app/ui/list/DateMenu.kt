/*
 * Offers a due-date menu for a task row: a dropdown of relative presets plus an entry that opens a
 * full date picker. dateChoices turns today's date into labelled due strings, and DateMenu renders
 * them, closing itself before reporting each choice through onChange. DateMenu tracks whether the
 * picker is open in its own state and draws the picker outside the dropdown, so the picker stays
 * up after the menu's expanded flag goes false.
 */
package dev.tasks.app.ui.list

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.tasks.app.ui.sheet.DatePickerFor
import dev.tasks.app.ui.sheet.DuePresets
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import java.time.LocalDate
import uniffi.tasks_core.Row

/**
 * Builds the preset entries in display order. The tag strings are test tags, and the last entry's
 * empty due string means no date.
 */
fun dateChoices(today: LocalDate): List<DateChoice> {
    val presets = DuePresets(today)
    return listOf(
        DateChoice("Today", "date-choice-today", presets.today),
        DateChoice("Tomorrow", "date-choice-tomorrow", presets.tomorrow),
        DateChoice("In 7 days", "date-choice-7", presets.in7),
        DateChoice("In 30 days", "date-choice-30", presets.in30),
        DateChoice("No date", "date-choice-none", ""),
    )
}

/**
 * Whether a row's date pill is tappable to open the menu.
 */
fun hasDateMenu(row: Row): Boolean =
    row.group == null && !row.preview && !row.completed && rowDateText(row.due) != null

/**
 * Dropdown menu anchored to a date pill. Choosing a preset calls [onChange] with its
 * due string (or "" to clear); "Pick date…" opens the shared [DatePickerFor].
 */
@Composable
fun DateMenu(
    expanded: Boolean,
    today: LocalDate,
    current: String,
    onDismiss: () -> Unit,
    onChange: (String) -> Unit,
) {
    // This is held here rather than by the caller, and it stays true after the dropdown closes
    // until the picker dismisses.
    var pickOpen by remember { mutableStateOf(false) }
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        dateChoices(today).forEach { choice ->
            DropdownMenuItem(
                text = { Text(choice.label, color = TasksTheme.colors.ink, style = TasksType.body) },
                onClick = {
                    onDismiss()
                    onChange(choice.due)
                },
                modifier = Modifier.testTag(choice.tag),
            )
        }
        DropdownMenuItem(
            text = { Text("Pick date…", color = TasksTheme.colors.ink, style = TasksType.body) },
            onClick = {
                onDismiss()
                pickOpen = true
            },
            modifier = Modifier.testTag("date-choice-pick"),
        )
    }
    // Drawn outside DropdownMenu so it can still show once expanded turns false; a picked date
    // goes straight to onChange.
    if (pickOpen) {
        DatePickerFor(selectedIso = current, today = today, onPicked = onChange, onDismiss = { pickOpen = false })
    }
}
