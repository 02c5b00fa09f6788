package dev.tasks.app.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's colour palette. */
data class TasksColors(
  val ground: Color,
  val surface: Color,
  val surface2: Color,
  val ink: Color,
  val muted: Color,
  val faint: Color,
  val hairline: Color,
  val border: Color,
  val accent: Color = Tokens.accent,
  val danger: Color = Tokens.danger,
  val complete: Color = Tokens.complete,
)
