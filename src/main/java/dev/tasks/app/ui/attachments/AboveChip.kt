/*
 * Computes where a Compose popup goes: centred horizontally on the anchor and kept inside the
 * window width, and placed vertically just above the anchor's top edge.
 */
package dev.tasks.app.ui.attachments

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions a popup **above** the anchor chip (4px clear,
 * clamped to the window).
 */
internal object AboveChip : PopupPositionProvider {
    /**
     * For example, an anchor centred at x=100 with an 80-wide popup gives x=60. A popup wider than
     * the window pins to x=0, and one taller than the space above the anchor pins to y=0.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset =
        IntOffset(
            (anchorBounds.center.x - popupContentSize.width / 2)
                .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            (anchorBounds.top - popupContentSize.height - 4).coerceAtLeast(0),
        )
}
