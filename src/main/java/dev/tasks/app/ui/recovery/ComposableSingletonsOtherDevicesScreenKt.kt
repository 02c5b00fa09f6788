@file:Suppress(
    "RedundantVisibilityModifier",
    "RedundantUnitReturnType",
    "RemoveRedundantQualifierName",
    "ObjectPropertyName",
    "ClassName",
    "ktlint",
)

package dev.tasks.app.ui.recovery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Singleton composable lambdas of the other-devices screen that capture nothing.
 */
internal object ComposableSingletonsOtherDevicesScreenKt {
    /**
     * Body text of the dialog.
     */
    internal val removalText: @Composable () -> Unit = {
        Text("It stops syncing, and every list it was on gets a new key. It keeps what it already downloaded.")
    }

    /**
     * Label of the Cancel button.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
