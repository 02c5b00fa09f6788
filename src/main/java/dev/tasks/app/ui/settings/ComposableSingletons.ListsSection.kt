/*
 * Holds fixed composable lambdas for the delete and leave confirmations, each a RowScope Cancel
 * label plus a note stating its effect.
 */
package dev.tasks.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val listsDeleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val listsDeleteNote: @Composable () -> Unit = {
    Text("It's deleted for everyone on the list, on all their devices. You can restore it from Deleted lists, here in Settings.")
}

/**
 * Leaving, unlike deleting, keeps the list for the others, and coming back needs a new invite.
 */
internal val listsLeaveCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val listsLeaveNote: @Composable () -> Unit = {
    Text("You're taken off the list and your devices stop syncing it. The others keep it. What's already here stays, read-only. To come back, you'll need a new invite.")
}
