package dev.tasks.app.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType

/**
 * Swipe-to-dismiss wrapper. Swipe right (only when [canComplete]) reveals a complete-green
 * underlay with a check icon and calls onToggleComplete; swipe left reveals a danger underlay
 * and calls onDelete. The row never stays dismissed: the action fires and the swipe snaps back.
 * The foreground content is drawn on the ground colour so the underlays stay hidden when settled.
 */
@Composable
fun SwipeRow(
  canComplete: Boolean,
  onToggleComplete: () -> Unit,
  onDelete: () -> Unit,
  content: @Composable () -> Unit,
) {
  // Keep the latest callbacks reachable from the remembered swipe state.
  val toggleState = rememberUpdatedState(onToggleComplete)
  val deleteState = rememberUpdatedState(onDelete)
  // Keyed on the holders from rememberUpdatedState, which stay the same across recompositions, so
  // this lambda is built once yet always calls the current callbacks.
  // The box asks again on each frame of a swipe past the threshold: one swipe fires once, and the
  // row back at rest arms it again.
  val fired = remember { booleanArrayOf(false) }
  val confirm =
    remember(toggleState, deleteState) {
      { target: SwipeToDismissBoxValue ->
        if (target != SwipeToDismissBoxValue.Settled && !fired[0]) {
          fired[0] = true
          when (target) {
            SwipeToDismissBoxValue.StartToEnd -> toggleState.value()
            SwipeToDismissBoxValue.EndToStart -> deleteState.value()
            SwipeToDismissBoxValue.Settled -> Unit
          }
        }
        // The action has already fired; rejecting the new value makes the row snap back to
        // Settled instead of staying dismissed.
        false
      }
    }
  // The state is remembered with the first confirm it gets; confirm keeps its identity, so nothing
  // is lost when the row recomposes.
  val state = rememberSwipeToDismissBoxState(confirmValueChange = confirm)
  LaunchedEffect(state) {
    snapshotFlow { state.dismissDirection }.collect { if (it == SwipeToDismissBoxValue.Settled) fired[0] = false }
  }
  val colors = TasksTheme.colors
  SwipeToDismissBox(
    state = state,
    backgroundContent = {
      when (state.dismissDirection) {
        // dismissDirection follows the drag as soon as it starts, so the matching underlay shows
        // before the threshold is reached.
        SwipeToDismissBoxValue.StartToEnd ->
          Box(
            Modifier.fillMaxSize()
              .background(colors.complete)
              .padding(start = 16.dp),
            contentAlignment = Alignment.CenterStart,
          ) {
            // The icon is decorative, so a null description keeps screen readers from announcing
            // it.
            Icon(
              imageVector = Icons.Filled.Check,
              contentDescription = null,
              tint = Color.White,
            )
          }
        SwipeToDismissBoxValue.EndToStart ->
          Box(
            Modifier.fillMaxSize()
              .background(colors.danger)
              .padding(end = 16.dp),
            contentAlignment = Alignment.CenterEnd,
          ) {
            Text(
              text = "Delete",
              color = Color.White,
              style = TasksType.body,
            )
          }
        // Nothing is drawn here; the ground-coloured foreground covers this area when the row is
        // at rest.
        SwipeToDismissBoxValue.Settled -> Unit
      }
    },
    enableDismissFromStartToEnd = canComplete,
    enableDismissFromEndToStart = true,
    content = {
      Box(
        modifier = Modifier.background(colors.ground),
        contentAlignment = Alignment.TopStart,
      ) {
        content()
      }
    },
  )
}
