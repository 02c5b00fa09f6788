package dev.tasks.app.ui.list

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.tasks.app.ui.attachments.AttachmentOpener
import dev.tasks.app.ui.attachments.FileIcon
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.Row as TaskRow

/**
 * Opener for row attachments, provided by the screen that hosts the rows.
 */
val LocalRowAttachmentOpener =
    staticCompositionLocalOf<AttachmentOpener?> { null }

/**
 * Whether a row can own the attachment submenu: not a group header, not a
 * preview, and it has attachments.
 */
fun hasAttachmentMenu(row: TaskRow): Boolean = row.group == null && !row.preview && row.hasAttachments

/** Attachment submenu listing a task's attachments, loaded when it opens. */
@Composable
fun AttachmentMenu(
  expanded: Boolean,
  taskId: String,
  load: suspend () -> List<AttachmentInfo>,
  onDismiss: () -> Unit,
  onPick: (AttachmentInfo) -> Unit,
) {
  // Null means still loading, which differs from an empty list; keying on taskId drops the
  // previous task's list.
  val attachments = remember(taskId) { mutableStateOf<List<AttachmentInfo>?>(null) }

  // Keying on both values cancels an in-flight load when the menu closes or the task changes, and
  // reloads on every reopen.
  LaunchedEffect(expanded, taskId) {
    // Back to the loading state whenever the menu opens, closes or changes task.
    attachments.value = null
    if (!expanded) return@LaunchedEffect
    // Cancellation propagates; any other failure shows an empty menu.
    val loaded = try {
      load()
    } catch (e: CancellationException) {
      // Coroutine cancellation from kotlinx is this same java.util.concurrent type, so closing the
      // menu mid-load is rethrown here rather than turned into an empty list.
      throw e
    } catch (e: Exception) {
      emptyList()
    }
    withContext(Dispatchers.Main) { attachments.value = loaded }
  }

  DropdownMenu(
    expanded = expanded,
    onDismissRequest = onDismiss,
  ) {
    // While loading, the menu opens with no items.
    val loaded = attachments.value ?: return@DropdownMenu
    loaded.forEach { att ->
      DropdownMenuItem(
        modifier = Modifier.testTag("attachment-choice-${att.id}"),
        text = {
          Row(verticalAlignment = Alignment.CenterVertically) {
            FileIcon(
              TasksTheme.colors.muted,
              "attachment-icon-${att.id}",
            )
            Spacer(Modifier.width(10.dp))
            // Long names are cut to one ellipsised line, capped at 240dp, so they cannot widen the
            // menu.
            Text(
              text = att.name,
              color = TasksTheme.colors.ink,
              style = TasksType.body,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              modifier = Modifier.widthIn(max = 240.dp),
            )
          }
        },
        onClick = {
          onDismiss()
          onPick(att)
        },
      )
    }
  }
}
