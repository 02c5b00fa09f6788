/*
 * Wraps a Material 3 date picker in a dialog, converting the ISO day string to picker millis going
 * in and back again on confirm.
 */
package dev.tasks.app.ui.sheet

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import java.time.LocalDate

/**
 * The Material 3 date picker, returning the picked day as a `yyyy-MM-dd` string. [selectedIso] seeds the
 * initial selection (null/empty → today) via [isoToPickerMillis].
 */
@Composable
fun DatePickerFor(
    selectedIso: String?,
    today: LocalDate,
    onPicked: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null or empty input falls back to today's date string, so the dialog always opens with some
    // day selected.
    val state = rememberDatePickerState(initialSelectedDateMillis = isoToPickerMillis(selectedIso?.takeIf { it.isNotEmpty() } ?: today.toString()))
    // OK reports a selection only when one exists, then closes either way; Cancel or dismissing
    // outside closes without reporting.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onPicked(pickerMillisToIso(it)) }
                onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) { DatePicker(state = state) }
}
