/*
 * Renders a settings section of task lists: active rows with members, rename and delete-or-leave
 * actions, a group of deleted lists that can be restored, and notes for lists that couldn't be
 * opened. ListsSection reads everything from ListsUi and calls its actions from a coroutine scope
 * tied to the composition. Three state holders (renameId, deleteAsk, leaveTarget) are set by row
 * buttons and cleared on confirm, dismiss or success, and they open the rename sheet and the two
 * dialogs. A failed action writes one shared problem message under the active rows. listEnd maps a
 * role to the end action a row can carry, and EndColumn lays the chosen RowButton over hidden
 * copies of every end label so end buttons line up across rows.
 */
package dev.tasks.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.tasks.app.data.deleteListConfirm
import dev.tasks.app.ui.sheet.RenameListSheet
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import kotlinx.coroutines.launch
import uniffi.tasks_core.Role

/** Labels of a row's end action; EndColumn reserves room for the widest of them. */
val EndLabels = listOf("Delete", "Leave")
/**
 * Body text of the delete confirmation dialog; the leave dialog uses the string below it.
 */
const val DeleteListBody = "It's deleted for everyone on the list, on all their devices. You can restore it from Deleted lists, here in Settings."
const val LeaveListBody = "You're taken off the list and your devices stop syncing it. The others keep it. What's already here stays, read-only. To come back, you'll need a new invite."

/**
 * Visible label of the members button; screen readers get membersActionDescription instead.
 */
const val MembersActionLabel = "Members"

/** Owners (or an unknown role) delete a list; other members may only leave it, if allowed. */
fun listEnd(role: Role?, removed: Boolean, canLeave: Boolean): ListEnd = when {
    // A removed list gets no end action, whatever its role, so listEnd(Role.OWNER, true, true)
    // gives NONE.
    removed -> ListEnd.NONE
    // Any known role other than OWNER can only leave, and only when canLeave is true; a null role
    // falls through to DELETE, so listEnd(null, false, false) gives DELETE.
    role != null && role != Role.OWNER -> if (canLeave) ListEnd.LEAVE else ListEnd.NONE
    else -> ListEnd.DELETE
}

fun membersActionDescription(list: String) = "Members of $list"

/**
 * Settings section with the visible lists and their actions, the deleted lists that can be
 * restored, and the lists that couldn't be opened.
 */
@Composable
fun ListsSection(ui: ListsUi, snackbar: SnackbarHostState) {
    val c = TasksTheme.colors
    val scope = rememberCoroutineScope()
    // Only the rename target is saveable, so the rename sheet survives recreation while the
    // dialogs close. It holds an id, not a row, so the row is looked up again from the current
    // ui.active.
    var renameId by rememberSaveable { mutableStateOf<String?>(null) }
    var deleteAsk by remember { mutableStateOf<DeleteAsk?>(null) }
    var leaveTarget by remember { mutableStateOf<ListRowUi?>(null) }
    // One message for all actions: a later failure replaces an earlier one, and nothing in this
    // composable clears it.
    var problem by remember { mutableStateOf<String?>(null) }

    /** Reports an action on a list that didn't go through. */
    fun failed(what: String) {
        // For example, failed("restore") shows "Couldn't restore the list".
        problem = "Couldn't $what the list"
    }

    Text("LISTS", color = c.muted, style = TasksType.headerLabel)
    Spacer(Modifier.height(8.dp))
    // The name takes the width left after the buttons and is cut to one line with an ellipsis.
    ui.active.forEach { row ->
        Row(
            Modifier
                .heightIn(min = 44.dp)
                .testTag("list-row-${row.id}"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                row.name,
                modifier = Modifier.weight(1f),
                color = c.ink,
                style = TasksType.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Shown only when members can be listed.
            ui.onManagePeople?.let { people ->
                RowButton(
                    MembersActionLabel,
                    membersActionDescription(row.name),
                    c.accent,
                    "list-people-${row.id}",
                ) { people(row.id) }
            }
            RowButton("Rename", "Rename ${row.name}", c.accent, "list-rename-${row.id}") {
                renameId = row.id
            }
            // Rows with NONE still reserve the end width, so the Rename buttons stay aligned in
            // one column.
            EndColumn {
                when (row.end) {
                    ListEnd.DELETE -> RowButton(EndLabels[0], "${EndLabels[0]} ${row.name}", c.danger, "list-delete-${row.id}") {
                        scope.launch {
                            // The task count is fetched before the dialog opens so its title can
                            // state it. runCatching turns a thrown error into a failure, which
                            // shows the problem message and opens no dialog.
                            runCatching { ui.countTasksIn(row.id) }
                                .onSuccess { count -> deleteAsk = DeleteAsk(row.id, row.name, count) }
                                .onFailure { failed("delete") }
                        }
                    }
                    ListEnd.LEAVE -> RowButton(EndLabels[1], "${EndLabels[1]} ${row.name}", c.danger, "list-leave-${row.id}") {
                        leaveTarget = row
                    }
                    ListEnd.NONE -> {}
                }
            }
        }
    }
    problem?.let {
        Text(it, color = c.danger, style = TasksType.body, modifier = Modifier.testTag("lists-problem"))
    }

    if (ui.deleted.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        Text("Deleted lists", color = c.muted, style = TasksType.body)
        ui.deleted.forEach { row ->
            Row(
                Modifier
                    .heightIn(min = 44.dp)
                    .testTag("deleted-row-${row.id}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    row.name,
                    Modifier.weight(1f),
                    c.ink,
                    style = TasksType.body,
                )
                RowButton("Restore", "Restore ${row.name}", c.accent, "list-restore-${row.id}") {
                    scope.launch {
                        // Only a failure is handled here; a successful restore shows no message.
                        ui.restoreInCore(row.id).onFailure { failed("restore") }
                    }
                }
            }
        }
    }

    if (ui.needsPushNames.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        ui.needsPushNames.forEach { id ->
            Text(
                "A list couldn't be opened (${id.take(4)})",
                Modifier
                    .heightIn(min = 44.dp)
                    .testTag("failed-list-$id"),
                c.muted,
                style = TasksType.body,
            )
        }
    }

    renameId?.let { id ->
        val row = ui.active.firstOrNull { it.id == id } ?: run { renameId = null; return@let }
        RenameListSheet(
            current = row.name,
            onRename = { ui.renameInCore(id, it).onSuccess { renameId = null } },
            onDismiss = { renameId = null },
        )
    }

    deleteAsk?.let { ask ->
        AlertDialog(
            onDismissRequest = { deleteAsk = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteAsk = null
                        scope.launch {
                            // deleteAsk is cleared before this runs, so the dialog closes at once;
                            // the snackbar uses the name captured in ask.
                            ui.deleteLocal(ask.id)
                                .onSuccess { snackbar.showSnackbar("Deleted ${ask.name}") }
                                .onFailure { failed("delete") }
                        }
                    },
                    Modifier.testTag("confirm-delete-list"),
                ) { Text("Delete", color = c.danger) }
            },
            dismissButton = { TextButton(onClick = { deleteAsk = null }) { Text("Cancel") } },
            title = { Text(deleteListConfirm(ask.name, ask.count)) },
            text = { Text(DeleteListBody) },
        )
    }

    leaveTarget?.let { row ->
        AlertDialog(
            onDismissRequest = { leaveTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        leaveTarget = null
                        scope.launch {
                            // leaveTarget is cleared before this runs, and row is the value
                            // captured when the dialog opened.
                            ui.shared(row.id).onFailure { failed("leave") }
                        }
                    },
                    Modifier.testTag("confirm-leave-list"),
                ) { Text(EndLabels[1], color = c.danger) }
            },
            dismissButton = { TextButton(onClick = { leaveTarget = null }) { Text("Cancel") } },
            title = { Text(leaveConfirmTitle(row.name)) },
            text = { Text(LeaveListBody) },
        )
    }
}

/**
 * Invisible copies of every end label reserve the width of the longest one, so the visible
 * button takes the same width on every row.
 */
@Composable
fun EndColumn(content: @Composable () -> Unit) {
    // The Box is as wide as its widest child, so the visible button is centred in the space the
    // hidden labels reserve.
    Box(contentAlignment = Alignment.Center) {
        // Each hidden copy has the same minimum width and padding as RowButton, so the reserved
        // width matches a real button. Alpha 0 keeps its size without drawing it, and
        // clearAndSetSemantics hides it from screen readers.
        EndLabels.forEach { label ->
            Box(
                Modifier
                    .widthIn(min = 44.dp)
                    .padding(horizontal = 8.dp)
                    .alpha(0f)
                    .clearAndSetSemantics {},
                contentAlignment = Alignment.TopStart,
            ) { Text(label, style = TasksType.body) }
        }
        // Drawn last, on top of the hidden copies; an empty content leaves only the reserved
        // space.
        content()
    }
}

/**
 * A text button whose clickable target is at least 44dp in both directions; the horizontal
 * padding around the text lies inside that target.
 */
@Composable
fun RowButton(label: String, description: String, color: Color, tag: String, onClick: () -> Unit) {
    val minSize = 44.dp
    // Modifier order matters here. The size limits and focus ring come before padding, so the ring
    // and the click target cover the full 44dp box. The semantics merge child text and give the
    // description, so a screen reader reads, for example, "Rename Groceries" rather than the bare
    // label.
    Box(
        Modifier
            .heightIn(min = minSize)
            .widthIn(min = minSize)
            .focusRing()
            .semantics(mergeDescendants = true) { contentDescription = description }
            .clickable(role = androidx.compose.ui.semantics.Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = color, style = TasksType.body) }
}
