/*
 * Shows a sheet for naming a new list and hands the trimmed name to the suspend onCreate. The
 * Create button and the keyboard's Done both go through the local create(), which refuses blank
 * names and repeat taps, then runs onCreate in a coroutine tied to this composition. The name is
 * kept with rememberSaveable, while the in-flight flag uses plain remember.
 */
package dev.tasks.app.ui.sheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The "New list" sheet: a name and Create. [onCreate] gets the typed name; the caller closes the
 * sheet once it returns.
 */
@Composable
fun NewListSheet(onCreate: suspend (String) -> Unit, onDismiss: () -> Unit) {
    // This scope is cancelled when the sheet leaves composition, which also cancels an onCreate
    // still running.
    val scope = rememberCoroutineScope()
    val name = rememberSaveable { mutableStateOf("") }
    // Stops a second Create (or Done) while the first is still running.
    val creating = remember { mutableStateOf(false) }

    // The blank check comes first and the in-flight check second. The flag is set before launch,
    // so a second tap that arrives before the coroutine starts already sees it.
    fun create() {
        if (name.value.isBlank() || creating.value) return
        creating.value = true
        scope.launch {
            try {
                // Trimmed here, so "  Groceries " is passed as "Groceries". The blank check above
                // ensures the trimmed text is not empty.
                onCreate(name.value.trim())
            } finally {
                // Reset in finally, so an onCreate that throws or is cancelled still enables
                // Create again.
                creating.value = false
            }
        }
    }

    Sheet(onDismiss = onDismiss, title = "New list") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NameField(
                value = name.value,
                onValueChange = { name.value = it },
                placeholder = "List name",
                testTag = "new-list-name",
                onDone = { create() },
            )
            // enabled mirrors the guard in create(), so the button greys out exactly when a tap
            // would do nothing.
            SheetButton(
                label = "Create",
                testTag = "new-list-create",
                enabled = name.value.isNotBlank() && !creating.value,
                onClick = { create() },
            )
        }
    }
}
