/*
 * Holds the people sheet's fixed Cancel label as a composable with a RowScope receiver.
 */
package dev.tasks.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val peopleCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
