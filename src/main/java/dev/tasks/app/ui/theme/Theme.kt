package dev.tasks.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import dev.tasks.app.data.Display
import dev.tasks.app.data.TextSize
import dev.tasks.app.data.ThemeChoice

/** The Tasks palettes, already resolved from the tokens for each scheme. */
val LightColors: TasksColors = TasksColors(
    ground = Tokens.Light.ground,
    surface = Tokens.Light.surface,
    surface2 = Tokens.Light.surface2,
    ink = Tokens.Light.ink,
    muted = Tokens.Light.muted,
    faint = Tokens.Light.faint,
    hairline = Tokens.Light.hairline,
    border = Tokens.Light.border,
)

val DarkColors: TasksColors = TasksColors(
    ground = Tokens.Dark.ground,
    surface = Tokens.Dark.surface,
    surface2 = Tokens.Dark.surface2,
    ink = Tokens.Dark.ink,
    muted = Tokens.Dark.muted,
    faint = Tokens.Dark.faint,
    hairline = Tokens.Dark.hairline,
    border = Tokens.Dark.border,
)

/**
 * Static, so a new value recomposes everything under the provider. Reads outside TasksTheme get
 * the light palette.
 */
val LocalTasksColors = staticCompositionLocalOf { LightColors }

/** Vertical pitch of a task list row, driven by the text-size scale. */
val LocalRowHeight = staticCompositionLocalOf { rowMinHeight(TextSize.DEFAULT) }

/** The text-size scale factor; [TasksType] reads it. 1 outside TasksTheme. */
val LocalTextScale = staticCompositionLocalOf { 1f }

/** Effective pitch of a task row for [size] (28 Default to 44 at Larger). */
fun rowMinHeight(size: TextSize): Dp = when (size) {
    TextSize.DEFAULT -> 28.dp
    TextSize.LARGE -> 36.dp
    TextSize.LARGER -> 44.dp
}

/** Resolves the effective dark flag for a [ThemeChoice]. */
fun resolveDark(choice: ThemeChoice, systemDark: Boolean): Boolean = when (choice) {
    ThemeChoice.SYSTEM -> systemDark
    ThemeChoice.LIGHT -> false
    ThemeChoice.DARK -> true
}

/**
 * Applies the Tasks tokens to the composition: sets [LocalTasksColors] and maps
 * the matching palette into [MaterialTheme.colorScheme]. [display] carries the
 * theme and text-size preferences.
 */
@Composable
fun TasksTheme(
    display: Display = Display(),
    systemDark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val dark = resolveDark(display.theme, systemDark)
    val colors = if (dark) DarkColors else LightColors
    val scale = display.textSize.scale
    // Keyed on scale, so the typography is rebuilt only when the text size changes.
    val typography = remember(scale) { tasksTypography(scale) }

    // Roles not mapped here keep Material's defaults for the chosen mode, so the builder must
    // match the palette's darkness.
    val scheme = if (dark) {
        darkColorScheme(
            primary = colors.accent,
            background = colors.ground,
            onBackground = colors.ink,
            surface = colors.surface,
            onSurface = colors.ink,
            surfaceVariant = colors.surface2,
            onSurfaceVariant = colors.muted,
            error = colors.danger,
            outline = colors.border,
            outlineVariant = colors.hairline,
        )
    } else {
        lightColorScheme(
            primary = colors.accent,
            background = colors.ground,
            onBackground = colors.ink,
            surface = colors.surface,
            onSurface = colors.ink,
            surfaceVariant = colors.surface2,
            onSurfaceVariant = colors.muted,
            error = colors.danger,
            outline = colors.border,
            outlineVariant = colors.hairline,
        )
    }

    // Text scale and row height come from the same text size as the typography, which keeps
    // TasksType and row pitch in step.
    CompositionLocalProvider(
        LocalTasksColors provides colors,
        LocalTextScale provides scale,
        LocalRowHeight provides rowMinHeight(display.textSize),
    ) {
        MaterialTheme(
            colorScheme = scheme,
            typography = typography,
            content = content,
        )
    }
}

// Focus ring thickness, the gap between the ring and the control, and the
// corner rounding of the ring, all in dp.
private val FocusRingWidth = 2.dp
private val FocusRingOffset = 2.dp
/**
 * The drawn radius is this plus the inset (4dp + 3dp = 7dp), so the ring's curve stays concentric
 * with a 4dp-rounded control.
 */
private val FocusRingRadius = 4.dp

/**
 * Draws the shared focus ring when the control holds focus. Apply to any
 * focusable control.
 */
fun Modifier.focusRing(): Modifier = composed {
    // Remembered per use site, so each control tracks its own focus.
    val isFocused = remember { mutableStateOf(false) }
    this
        .onFocusChanged { isFocused.value = it.isFocused }
        .drawWithContent {
            // Content is drawn first so the ring paints over it. The ring extends past the layout
            // bounds by the inset.
            drawContent()
            if (isFocused.value) {
                val stroke = FocusRingWidth.toPx()
                val gap = FocusRingOffset.toPx()
                // A stroke is centred on its path, so the path moves out by half the stroke width:
                // a 2dp gap plus 1dp gives 3dp, leaving a clear 2dp between control and ring.
                val inset = gap + stroke / 2f
                drawRoundRect(
                    color = Tokens.accent,
                    topLeft = Offset(-inset, -inset),
                    size = Size(size.width + 2f * inset, size.height + 2f * inset),
                    cornerRadius = CornerRadius(FocusRingRadius.toPx() + inset),
                    style = Stroke(width = stroke),
                )
            }
        }
}
