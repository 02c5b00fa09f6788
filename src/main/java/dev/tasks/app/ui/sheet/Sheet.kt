/*
 * Draws a modal bottom panel over a translucent black full-screen layer and closes it by four
 * routes: system back, a tap on the dim layer, releasing a handle drag past a threshold, and
 * clicking the handle or using the accessibility dismiss action. Every route calls the latest
 * onDismiss held by rememberUpdatedState. Drag state is one pixel offset: the draggable handle
 * adds deltas to it, the body's offset modifier reads it, and on release it either triggers
 * dismissal or springs back to zero. The caller's content sits below the handle in the same
 * Column.
 */
package dev.tasks.app.ui.sheet

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.focusRing
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The handle's drag offset must exceed this on release to dismiss; it is converted to pixels with
 * the current density on each composition.
 */
private val DismissDistance = 60.dp

/**
 * Bottom sheet con dim + handle draggable. Drag-down >60dp -> cierra.
 */
@Composable
public fun Sheet(
    onDismiss: () -> Unit,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = TasksTheme.colors
    // Captura el onDismiss más reciente: BackHandler/pointerInput con keys = Unit no se re-crean
    // al recompose del consumer, pero siempre llaman la versión más reciente.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val scope = rememberCoroutineScope()
    // Pixels the body is pushed down. The drag callback clamps it at zero, so upward drags cannot
    // lift the sheet above its resting spot: offset 10 plus delta -25 gives 0, not -15.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    // At density 3, 60dp becomes 180px, so a drag must end beyond 180px to close.
    val dismissPx = with(density) { DismissDistance.toPx() }

    // Back only calls onDismiss; the sheet stays composed until the caller stops showing it.
    BackHandler { currentOnDismiss() }

    val dragState =
        rememberDraggableState { delta ->
            dragOffset.floatValue = (dragOffset.floatValue + delta).coerceAtLeast(0f)
        }

    // The dim layer is declared first, so the body declared after it is drawn above it and
    // receives touches first.
    Box(modifier = Modifier.fillMaxSize()) {
        // Dim overlay: un tap fuera del sheet lo cierra.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    // rememberUpdatedState: always calls latest onDismiss even after recomposition
                    .pointerInput(Unit) { detectTapGestures(onTap = { currentOnDismiss() }) },
        )
        // imePadding lifts the bottom-aligned body above the on-screen keyboard while it is shown.
        Box(
            modifier = Modifier.fillMaxSize().imePadding(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Sheet body
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .offset { IntOffset(0, dragOffset.floatValue.roundToInt()) }
                        .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                        .background(colors.surface)
                        // Absorbe los taps dentro del sheet para que no lleguen al dim.
                        .pointerInput(Unit) { detectTapGestures(onTap = { }) }
                        .semantics {
                            paneTitle = title
                            // Returning true reports the accessibility dismiss action as handled.
                            dismiss { currentOnDismiss(); true }
                        }.testTag("sheet"),
            ) {
                // Handle
                val handleModifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .testTag("sheet-handle")
                        .focusRing()
                        .draggable(
                            state = dragState,
                            orientation = Orientation.Vertical,
                            onDragStopped = {
                                if (dragOffset.floatValue > dismissPx) {
                                    // The comparison is strict, so an offset exactly equal to
                                    // dismissPx springs back instead. The offset is not reset
                                    // here, so the body stays shifted until the caller removes the
                                    // sheet.
                                    currentOnDismiss()
                                } else {
                                    scope.launch {
                                        // Springs from the current offset to 0, writing each
                                        // frame's value into dragOffset so the offset lambda moves
                                        // the body without recomposing the Column.
                                        animate(
                                            dragOffset.floatValue,
                                            0f,
                                            animationSpec = spring(stiffness = 1500f),
                                        ) { value, _ -> dragOffset.floatValue = value }
                                    }
                                }
                            },
                        ).semantics(mergeDescendants = false) {
                            // Spoken label for the handle; the clickable below adds the button
                            // role and the "Close" action label.
                            contentDescription = "Close sheet"
                        }.clickable(
                            role = Role.Button,
                            onClickLabel = "Close",
                        ) { currentOnDismiss() }
                // The touch target spans the full width with at least 44dp height, while the
                // visible grip is only the centered 36 by 4dp bar.
                Box(modifier = handleModifier, contentAlignment = Alignment.Center) {
                    Box(
                        modifier =
                            Modifier
                                .width(36.dp)
                                .height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(colors.faint),
                    )
                }
                // Caller content runs in the Column's scope below the handle and moves with the
                // body's drag offset.
                content()
            }
        }
    }
}
