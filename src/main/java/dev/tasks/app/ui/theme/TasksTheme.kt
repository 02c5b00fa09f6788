/*
 * Exposes the current palette and row height from composition locals, so callers read them from
 * composable code.
 */
package dev.tasks.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/** Composition-local theme access. */
object TasksTheme {
  val colors: TasksColors
    @Composable get() = LocalTasksColors.current

  val rowHeight: Dp
    @Composable get() = LocalRowHeight.current
}
