/*
 * Draws a 56dp rounded-square add button filled with the theme accent colour and showing a white
 * plus icon. Tapping it calls onClick, and accessibility services see it as a button labelled "Add
 * task".
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.focusRing

@Composable
fun Fab(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(16.dp)
    // Shadow is applied before clip so it still draws outside the rounded shape. Clip comes before
    // background and clickable, so the fill and the touch ripple both stay inside the 16dp
    // corners.
    Box(
        modifier
            .size(56.dp)
            .shadow(6.dp, shape)
            .focusRing()
            .clip(shape)
            .background(TasksTheme.colors.accent)
            .clickable(role = Role.Button, onClickLabel = "Add task", onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Default.Add, contentDescription = "Add task", tint = Color.White)
    }
}
