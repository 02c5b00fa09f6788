/*
 * Shows a centered empty state with a "No lists" heading, an accent-colored tappable box that
 * calls onNewList, and a muted hint. The caller's modifier comes first in the chain, so full width
 * and 16/48 dp padding are added on top of it.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing

/**
 * Empty state shown when there are no lists at all.
 * Carries its own "New list" button and a hint that deleted lists can be
 * restored in Settings.
 */
@Composable
fun NoListsContent(
    onNewList: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Theme colors are read once and used by all three children: ink for the heading, accent for
    // the button, muted for the hint.
    val colors = TasksTheme.colors
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("No lists", color = colors.ink, style = TasksType.body, textAlign = TextAlign.Center)
        // Sizes are minimums, so a long label can grow the box beyond 44 by 56 dp. Clip comes
        // before background so the fill takes the 8 dp rounded shape. Padding comes after
        // clickable, so the padded area is also tappable.
        Box(
            Modifier
                .heightIn(min = 44.dp)
                .widthIn(min = 56.dp)
                .testTag("no-lists-new")
                .focusRing()
                .clip(RoundedCornerShape(8.dp))
                .background(colors.accent)
                .clickable(role = Role.Button, onClick = onNewList)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label uses fixed white rather than a theme color, drawn on colors.accent.
            Text("New list", color = Color.White, style = TasksType.body)
        }
        Text(
            "Deleted lists can be restored in Settings.",
            color = colors.muted,
            style = TasksType.body,
            textAlign = TextAlign.Center,
        )
    }
}
