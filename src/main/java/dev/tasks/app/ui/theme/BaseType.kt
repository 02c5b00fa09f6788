package dev.tasks.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The unscaled type styles; [TasksType] scales them by the chosen text size. */
object BaseType {
    val body = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)
    val headerLabel = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.5.sp)
    val date = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val title = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.Medium)
}

/** This style with its font size and line height multiplied by [scale]. */
fun TextStyle.scaled(scale: Float): TextStyle =
    if (scale == 1f) this else copy(fontSize = fontSize * scale, lineHeight = lineHeight * scale)
