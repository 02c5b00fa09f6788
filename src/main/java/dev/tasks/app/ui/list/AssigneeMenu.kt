/*
 * Builds the assignee dropdown for task rows. A pure function turns the team roster and the
 * current assignee into an ordered list of choices, and the composable loads the roster each time
 * the menu opens, then renders one item per choice. The roster lives in state keyed by task id and
 * is cleared on every open or task switch, so the menu stays empty until the fetch returns.
 * Picking an item dismisses the menu and then passes the chosen member id, or null for Anyone, to
 * the caller. Two small canvas glyphs draw the selection check and a person icon in theme colors.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.sheet.memberLabel
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Row as CoreRow
import java.util.concurrent.CancellationException

/**
 * Whether a row exposes the assignee affordance: a non-preview, unfinished task outside
 * any group.
 */
fun hasAssigneeMenu(row: CoreRow): Boolean =
    row.group == null && !row.preview && !row.completed

/**
 * The menu's options: `Anyone` first, every active teammate in their stored order, and a kept
 * assignee who is no longer active pinned last and disabled.
 *
 * A null `current` makes the `Anyone` row checked.
 */
fun assigneeChoices(members: List<MemberInfo>, current: String?): List<AssigneeChoice> {
    // Anyone is always the first choice and carries a null id, so picking it reports null through
    // onChange.
    val choices = mutableListOf(
        AssigneeChoice(
            label = "Anyone",
            memberId = null,
            checked = current == null,
            enabled = true,
            tag = "assignee-choice-anyone",
        ),
    )
    // Inactive members are dropped here. If current matches no member id at all, no row in this
    // list is checked.
    choices += members.filter { it.active }.map { member ->
        AssigneeChoice(
            label = memberLabel(member),
            memberId = member.memberId,
            checked = member.memberId == current,
            enabled = true,
            tag = "assignee-choice-${member.memberId}",
        )
    }
    // Example: members A (active) and B (inactive) with current = B give Anyone unchecked, A
    // unchecked, then B checked but disabled. With current = A, B is left out entirely.
    members.firstOrNull { !it.active && it.memberId == current }?.let { kept ->
        choices += AssigneeChoice(
            label = memberLabel(kept),
            memberId = kept.memberId,
            checked = true,
            enabled = false,
            tag = "assignee-choice-${kept.memberId}",
        )
    }
    return choices
}

/**
 * Loads the roster when it opens.
 */
@Composable
fun AssigneeMenu(
    expanded: Boolean,
    taskId: String,
    current: String?,
    loadMembers: suspend () -> List<MemberInfo>,
    onDismiss: () -> Unit,
    onChange: (String?) -> Unit,
) {
    // Reloaded on every open and whenever the task changes.
    var members by remember(taskId) { mutableStateOf<List<MemberInfo>?>(null) }
    // The effect restarts whenever expanded or taskId changes, which cancels any load still
    // running for the previous key.
    LaunchedEffect(expanded, taskId) {
        // Clearing first means closing the menu drops the old roster, so the next open starts
        // empty instead of showing stale members.
        members = null
        if (expanded) {
            // A failed roster fetch still leaves `Anyone` on offer.
            val loaded = try {
                loadMembers()
            } catch (error: CancellationException) {
                // Rethrowing cancellation lets a restarted effect stop cleanly instead of turning
                // the cancellation into an empty roster.
                throw error
            } catch (error: Exception) {
                emptyList()
            }
            // The state write is done on the main dispatcher.
            withContext(Dispatchers.Main) { members = loaded }
        }
    }
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Null means the roster is still loading, so no items are shown. An empty list from a
        // failed fetch still yields the Anyone row.
        val list = members ?: return@DropdownMenu
        for (choice in assigneeChoices(list, current)) {
            DropdownMenuItem(
                text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            choice.label,
                            color = if (choice.enabled) {
                                TasksTheme.colors.ink
                            } else {
                                TasksTheme.colors.faint
                            },
                            style = TasksType.body,
                        )
                        if (choice.checked) {
                            Spacer(Modifier.width(8.dp))
                            Check()
                        }
                    }
                },
                // Close first, then report the choice.
                onClick = { onDismiss(); onChange(choice.memberId) },
                modifier = Modifier.testTag(choice.tag),
                enabled = choice.enabled,
            )
        }
    }
}

/** Check mark beside the selected choice. */
@Composable
private fun Check() {
    val accent = TasksTheme.colors.accent
    Canvas(Modifier.size(14.dp).testTag("assignee-check")) {
        val path = Path().apply {
            // Points are fractions of the canvas size, so the stroke scales with the 14dp box: a
            // short stroke down to the lower point, then a longer stroke up to the right.
            moveTo(size.width * 0.15f, size.height * 0.52f)
            lineTo(size.width * 0.40f, size.height * 0.76f)
            lineTo(size.width * 0.85f, size.height * 0.26f)
        }
        drawPath(
            path = path,
            color = accent,
            style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/**
 * The assignee chip's faint single-person glyph.
 */
@Composable
fun PersonSpot() {
    val faint = TasksTheme.colors.faint
    Canvas(Modifier.size(14.dp)) {
        val w = size.width
        val h = size.height
        // The head is a ring with a radius of a fifth of the width, which is 2.8dp at 14dp,
        // centred at 30% of the height.
        drawCircle(
            color = faint,
            radius = w * 0.2f,
            center = Offset(w * 0.5f, h * 0.3f),
            style = Stroke(width = 1.5.dp.toPx()),
        )
        val body = Path().apply {
            moveTo(w * 0.12f, h * 0.92f)
            // Both control points sit at 55% of the height, so the curve rises from the bottom
            // corners into a rounded shoulder line.
            cubicTo(w * 0.12f, h * 0.55f, w * 0.88f, h * 0.55f, w * 0.88f, h * 0.92f)
        }
        drawPath(
            path = body,
            color = faint,
            style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
