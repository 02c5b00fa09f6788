/*
 * Holds fixed composable lambdas for the device-removal confirmation: a Cancel button label with a
 * RowScope receiver and the note explaining removal.
 */
package dev.tasks.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val devicesCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val deviceRemovalNote: @Composable () -> Unit = {
    Text("It stops syncing, and every list it was on gets a new key. It keeps what it already downloaded.")
}
