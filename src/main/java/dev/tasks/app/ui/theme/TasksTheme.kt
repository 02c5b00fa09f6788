package dev.tasks.app.ui.theme

import androidx.compose.runtime.Composable

/** Composition-local theme access. */
object TasksTheme {
  /**
   * Composable getters read composition locals, so they work only during composition.
   */
  val colors: TasksColors
    @Composable get() = LocalTasksColors.current

  val rowHeight: Float
    @Composable get() = LocalRowHeight.current.value
}
