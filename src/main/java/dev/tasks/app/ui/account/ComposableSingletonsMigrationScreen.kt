/*
 * Holds one fixed column body, a line of text and a progress line, shown while another phone
 * finishes setting up the account.
 */
package dev.tasks.app.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMigrationScreenKt {
  internal val lambda293335560: @Composable ColumnScope.() -> Unit = {
    AccountText("Your other phone is setting up the account for your lists. This phone goes on by itself once it's done.")
    AccountProgress("Finishing setup on your other phone…")
  }
}
