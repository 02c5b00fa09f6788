package dev.tasks.app.ui.theme

import androidx.compose.material3.Typography

/**
 * Material typography built from [BaseType] at [scale], so Material components follow the same
 * text size as [TasksType].
 */
fun tasksTypography(scale: Float): Typography {
    val body = BaseType.body.scaled(scale)
    val label = BaseType.headerLabel.scaled(scale)
    val title = BaseType.title.scaled(scale)
    return Typography(
        bodyLarge = body,
        bodyMedium = body,
        bodySmall = BaseType.date.scaled(scale),
        labelLarge = body,
        labelMedium = label,
        labelSmall = label,
        titleLarge = title,
        titleMedium = body,
        headlineSmall = title,
    )
}
