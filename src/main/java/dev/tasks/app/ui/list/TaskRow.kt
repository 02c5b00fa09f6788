/*
 * Renders one task-list row in Compose: a 3 dp ink strip, a leading slot (group chevron, blank
 * spacer or checkbox), the title, and trailing assignee, paperclip, repeat, date or count cells.
 * TaskRow decides per row which trailing cells become interactive. A menu is offered only when its
 * callback is non-null and the matching hasXMenu predicate accepts the row. The same booleans gate
 * both the tappable control and the extra custom accessibility action. Three remembered flags hold
 * menu open state: click handlers and accessibility actions set them, and each menu's onDismiss
 * clears them. The remaining functions format due dates as text and draw small glyphs on Canvas as
 * fractions of their box size, so the shapes scale with the box.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Row

/** Appended to the title's description when the row has attachments. */
const val HasAttachmentsSuffix = ", has attachments"

/** Appended to the title's description of a preview (not yet due) repeating row. */
const val PreviewLabelSuffix = ", repeats, not due yet"

/** Short "MMM d" label for an ISO due date; null when blank or unparseable. */
fun rowDateText(
    due: String?,
    locale: Locale = Locale.getDefault(),
): String? {
    // Null, empty and whitespace-only input short-circuits here, before any parsing.
    if (due.isNullOrBlank()) return null
    // LocalDate.parse accepts only ISO yyyy-MM-dd. A value with a time part, or any other text,
    // throws, and runCatching turns that into null, so the row simply shows no date.
    val date = runCatching { LocalDate.parse(due) }.getOrNull() ?: return null
    // The "MMM d" pattern gives the locale's abbreviated month and an unpadded day, so day 5
    // prints as "5", not "05".
    return date.format(DateTimeFormatter.ofPattern("MMM d", locale))
}

/**
 * Draws one row and wires its interactions. The expanded flag and onToggleGroup only matter when
 * row.group is non-null. The nullable change and open callbacks decide whether the assignee,
 * attachment and date menus exist at all. The loadMembers and loadAttachments suspend lambdas are
 * passed unchanged to the menus, which decide when to call them. The today value is forwarded to
 * DateMenu.
 */
@Composable
fun TaskRow(
    row: Row,
    ink: Color,
    expanded: Boolean,
    onToggleGroup: (() -> Unit)?,
    onOpen: () -> Unit = {},
    onCheck: () -> Unit = {},
    actions: List<CustomAccessibilityAction> = emptyList(),
    onChangeDate: ((String?) -> Unit)? = null,
    today: LocalDate = LocalDate.now(),
    onChangeAssignee: ((String?) -> Unit)? = null,
    loadMembers: suspend () -> List<MemberInfo> = { emptyList() },
    onOpenAttachment: ((AttachmentInfo) -> Unit)? = null,
    loadAttachments: suspend () -> List<AttachmentInfo> = { emptyList() },
) {
    val colors = TasksTheme.colors
    val group = row.group
    // remember keeps each menu flag across recompositions of this row. The three flags are
    // independent, so nothing here stops more than one from being true.
    var dateMenuOpen by remember { mutableStateOf(false) }
    // The later onChangeDate!! relies on this check: showDateMenu is true only when onChangeDate
    // is non-null, and likewise for the assignee and attachment flags.
    val showDateMenu = onChangeDate != null && hasDateMenu(row)
    var assigneeMenuOpen by remember { mutableStateOf(false) }
    val showAssigneeMenu = onChangeAssignee != null && hasAssigneeMenu(row)
    var attachmentMenuOpen by remember { mutableStateOf(false) }
    val showAttachmentMenu = onOpenAttachment != null && hasAttachmentMenu(row)
    // Each available menu is also reachable as a custom accessibility action.
    val rowActions =
        actions +
            listOfNotNull(
                if (showAttachmentMenu) {
                    // Returning true reports the action as handled. The action only flips the
                    // flag, and the menu appears on the next recomposition. These actions follow
                    // the caller's actions in the order attachments, assignee, date.
                    CustomAccessibilityAction("Show attachments") {
                        attachmentMenuOpen = true
                        true
                    }
                } else {
                    null
                },
                if (showAssigneeMenu) {
                    CustomAccessibilityAction("Change assignee") {
                        assigneeMenuOpen = true
                        true
                    }
                } else {
                    null
                },
                if (showDateMenu) {
                    CustomAccessibilityAction("Change date") {
                        dateMenuOpen = true
                        true
                    }
                } else {
                    null
                },
            )
    // Intrinsic height so the 3 dp ink strip stretches with the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TasksTheme.rowHeight)
            .height(IntrinsicSize.Min)
            .padding(start = if (row.subtask) 32.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The strip has no semantics or click handling; it only shows the ink colour for the full
        // row height.
        Box(Modifier.width(3.dp).fillMaxHeight().background(ink))
        if (group != null) {
            // Leading chevron toggles the group when a toggle handler is given.
            val toggleModifier =
                if (onToggleGroup == null) {
                    // Without a toggle handler the chevron is purely visual and adds no focus,
                    // semantics or click target.
                    Modifier
                } else {
                    Modifier
                        .focusRing()
                        .semantics(mergeDescendants = false) {
                            // For an expanded group titled "Chores", this reads "Collapse Chores"
                            // with state "Expanded".
                            contentDescription = (if (expanded) "Collapse " else "Expand ") + row.title
                            stateDescription = if (expanded) "Expanded" else "Collapsed"
                        }.clickable(role = Role.Button, onClick = onToggleGroup)
                }
            Box(
                Modifier.width(44.dp).fillMaxHeight().then(toggleModifier),
                contentAlignment = Alignment.Center,
            ) {
                Chevron(expanded, colors.muted)
            }
        } else if (row.preview) {
            // Preview rows get an empty 44 dp spacer, so their titles line up with checkable rows
            // while offering no way to complete them.
            Box(Modifier.width(44.dp).fillMaxHeight())
        } else {
            // Checkbox slot announces the task title and its completion state.
            val checkModifier = Modifier
                .width(44.dp)
                .fillMaxHeight()
                .focusRing()
                .semantics {
                    // The role, label and state are set on the same node that handles the click. A
                    // screen reader therefore announces the title as a checkbox with its
                    // completion state.
                    this.role = Role.Checkbox
                    contentDescription = row.title
                    stateDescription = if (row.completed) "Completed" else "Not completed"
                }.clickable(onClick = onCheck)
            Box(modifier = checkModifier, contentAlignment = Alignment.Center) {
                CheckBoxVisual(row.completed)
            }
        }
        // Title cell carries the row's custom actions and the preview/attachment suffixes.
        val openModifier = if (group == null) {
            // Plain tasks open on a title tap. Groups reuse the toggle here, so their detail is
            // reached only through the done/total count cell.
            Modifier.clickable(onClick = onOpen)
        } else if (onToggleGroup != null) {
            Modifier.clickable(onClick = onToggleGroup)
        } else {
            Modifier
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .semantics {
                    // The preview suffix takes precedence: a preview row with attachments reads
                    // only "title, repeats, not due yet". When neither applies, no description is
                    // set and the Text supplies the label.
                    customActions = rowActions
                    if (row.preview) {
                        contentDescription = row.title + PreviewLabelSuffix
                    } else if (row.hasAttachments) {
                        contentDescription = row.title + HasAttachmentsSuffix
                    }
                }.then(openModifier),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                row.title,
                color = when {
                    // Completed is checked first, so a completed preview row uses the faint
                    // colour, not the muted one.
                    row.completed -> colors.faint
                    row.preview -> colors.muted
                    else -> colors.ink
                },
                style = TasksType.body,
                textDecoration = if (row.completed) TextDecoration.LineThrough else null,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Group rows show assignee and paperclip read-only and never offer the assignee,
        // attachment or date menus in this branch.
        if (group != null) {
            AssigneeBadge(row)
            Paperclip(row)
            // The done/total count opens the group's detail.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .focusRing()
                    .semantics(mergeDescendants = false) {
                        contentDescription = "Edit " + row.title
                    }.clickable(role = Role.Button, onClick = onOpen)
                    .padding(start = 8.dp, end = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // For example, done 2 and total 5 render as "2/5".
                Text("${group.done}/${group.total}", color = colors.muted, style = TasksType.date)
            }
        } else {
            // The glyph carries its own "Repeats" description, so it is not read as a bare symbol.
            if (row.repeating) {
                Text(
                    "↻",
                    modifier = Modifier.padding(start = 6.dp).semantics { this.contentDescription = "Repeats" },
                    color = colors.muted,
                    style = TasksType.body,
                )
            }
            if (showAssigneeMenu) {
                // Captured once, so the label text, the description and the menu's current value
                // all read the same assignee.
                val assignee = row.assignee
                Box(
                    modifier = Modifier
                        .widthIn(min = 44.dp)
                        .fillMaxHeight()
                        .testTag("row-assignee-" + row.id)
                        .focusRing()
                        .clickable(onClickLabel = "Change assignee", role = Role.Button) {
                            assigneeMenuOpen = true
                        }
                        // Replaces the badge and menu semantics with a single control node.
                        .clearAndSetSemantics {
                            this.role = Role.Button
                            // With initials "AB" this reads "Assigned to AB, change". With no
                            // assignee it reads "Unassigned, change".
                            contentDescription =
                                if (assignee == null) {
                                    "Unassigned, change"
                                } else {
                                    "Assigned to " + assignee.initials + ", change"
                                }
                            // This semantic onClick mirrors the clickable above, because
                            // clearAndSetSemantics discards the click action that clickable would
                            // otherwise expose.
                            onClick(label = "Change assignee") {
                                assigneeMenuOpen = true
                                true
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    if (assignee != null) {
                        Text(assignee.initials, color = colors.muted, style = TasksType.date, maxLines = 1)
                    } else {
                        PersonSpot()
                    }
                    // The menu sits inside the badge Box so it anchors to the badge. Its
                    // visibility follows assigneeMenuOpen, and it is always composed while this
                    // branch runs.
                    AssigneeMenu(
                        expanded = assigneeMenuOpen,
                        taskId = row.id,
                        current = assignee?.memberId,
                        loadMembers = loadMembers,
                        onDismiss = { assigneeMenuOpen = false },
                        onChange = onChangeAssignee!!,
                    )
                }
            } else {
                // This is the read-only fallback, which itself renders nothing when the row has no
                // assignee.
                AssigneeBadge(row)
            }
            if (showAttachmentMenu) {
                Box(
                    modifier = Modifier
                        .width(44.dp)
                        .fillMaxHeight()
                        .testTag("row-paperclip-" + row.id)
                        .focusRing()
                        .clickable(onClickLabel = "Show attachments", role = Role.Button) {
                            attachmentMenuOpen = true
                        }
                        .semantics(mergeDescendants = true) {
                            // Merging descendants folds the paperclip glyph into this one node,
                            // which is labelled "Attachments".
                            contentDescription = "Attachments"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // A bare Modifier drops Paperclip's default 6 dp start padding, because the 44
                    // dp box already centres the glyph.
                    Paperclip(row, Modifier)
                    AttachmentMenu(
                        expanded = attachmentMenuOpen,
                        taskId = row.id,
                        load = loadAttachments,
                        onDismiss = { attachmentMenuOpen = false },
                        onPick = onOpenAttachment!!,
                    )
                }
            } else {
                Paperclip(row)
            }
            // Both the label and the DateMenu are composed only inside this block, so they exist
            // only when row.due parses as an ISO date.
            rowDateText(row.due)?.let { date ->
                if (showDateMenu) {
                    Box(
                        modifier = Modifier
                            .widthIn(min = 44.dp)
                            .fillMaxHeight()
                            .testTag("row-date-" + row.id)
                            .focusRing()
                            .clickable(onClickLabel = "Change date", role = Role.Button) {
                                dateMenuOpen = true
                            }.padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            date,
                            color = if (row.overdue) colors.danger else colors.muted,
                            style = TasksType.date,
                            maxLines = 1,
                        )
                        // row.due is non-null here because rowDateText returned a label, so
                        // orEmpty only satisfies the parameter type.
                        DateMenu(
                            expanded = dateMenuOpen,
                            today = today,
                            current = row.due.orEmpty(),
                            onDismiss = { dateMenuOpen = false },
                            onChange = onChangeDate!!,
                        )
                    }
                } else {
                    Text(
                        date,
                        modifier = Modifier.padding(start = 8.dp),
                        color = if (row.overdue) colors.danger else colors.muted,
                        style = TasksType.date,
                        maxLines = 1,
                    )
                }
            }
            // This trailing 16 dp gap matches the end padding of the count cell in group rows.
            Box(Modifier.width(16.dp))
        }
    }
}

/** Read-only initials of the row's assignee; nothing when unassigned. */
@Composable
fun AssigneeBadge(row: Row) {
    // An unassigned row returns before composing anything, so it takes no space.
    val assignee = row.assignee ?: return
    Text(
        assignee.initials,
        modifier = Modifier.padding(start = 6.dp).semantics { contentDescription = "Assigned to " + assignee.initials },
        color = TasksTheme.colors.muted,
        style = TasksType.date,
        maxLines = 1,
    )
}

/** Completed: filled box with a white check; open: 18 dp bordered box. */
@Composable
fun CheckBoxVisual(checked: Boolean) {
    val colors = TasksTheme.colors
    val shape = RoundedCornerShape(3.dp)
    // The same 18 dp rounded shape is used either way, and only fill versus border changes. The
    // box size therefore does not shift when the task is toggled.
    Box(
        modifier = Modifier
            .size(18.dp)
            .then(
                if (checked) {
                    Modifier.background(colors.complete, shape)
                } else {
                    Modifier.border(
                        BorderStroke(1.5.dp, colors.border),
                        shape,
                    )
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        if (checked) {
            // The check is drawn in fractions of the canvas. At 18 dp it runs from (4.5, 9.36)
            // down to (7.74, 12.6), then up to (13.68, 5.76) dp.
            Canvas(Modifier.size(18.dp)) {
                val check = Path()
                check.moveTo(size.width * 0.25f, size.height * 0.52f)
                check.lineTo(size.width * 0.43f, size.height * 0.70f)
                check.lineTo(size.width * 0.76f, size.height * 0.32f)
                drawPath(
                    check,
                    Color.White,
                    style = Stroke(
                        width = 2.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }
    }
}

/** Disclosure chevron: points down when expanded, right when collapsed. */
@Composable
private fun Chevron(expanded: Boolean, color: Color) {
    // The collapsed path swaps the x and y fractions of the expanded one. At 14 dp, the expanded V
    // goes from (2.1, 4.9) to (7, 9.8) to (11.9, 4.9), and the collapsed ">" has its tip at (9.8,
    // 7).
    Canvas(Modifier.size(14.dp)) {
        val w = size.width
        val h = size.height
        val path = Path()
        if (expanded) {
            path.moveTo(w * 0.15f, h * 0.35f)
            path.lineTo(w * 0.5f, h * 0.7f)
            path.lineTo(w * 0.85f, h * 0.35f)
        } else {
            path.moveTo(w * 0.35f, h * 0.15f)
            path.lineTo(w * 0.7f, h * 0.5f)
            path.lineTo(w * 0.35f, h * 0.85f)
        }
        drawPath(
            path,
            color,
            style = Stroke(
                width = 1.8.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}

/** Short date label; adds the year when the day falls in a different year than today. */
fun pickedDayText(
    day: LocalDate,
    today: LocalDate?,
    locale: Locale = Locale.getDefault(),
): String {
    // A null today never adds the year. A day in a different calendar year than today uses "MMM d,
    // yyyy", and a day in the same year uses "MMM d".
    val longLabel = today != null && day.year != today.year
    val pattern = if (longLabel) "MMM d, yyyy" else "MMM d"
    return day.format(DateTimeFormatter.ofPattern(pattern, locale))
}

/** Paperclip glyph, drawn only when the row has attachments. */
@Composable
fun Paperclip(
    row: Row,
    modifier: Modifier = Modifier.padding(start = 6.dp),
) {
    // This early return is why callers can invoke Paperclip on every row unconditionally.
    if (!row.hasAttachments) return
    val color = TasksTheme.colors.muted
    // The tag includes the row id, so tests can find the glyph for a specific row. The caller's
    // modifier comes first, so its padding sits outside the 14 dp size.
    Canvas(modifier.size(14.dp).testTag("paperclip-" + row.id)) {
        val w = size.width
        val h = size.height
        val path = Path()
        // The stroke starts on the right leg, curves around the bottom to the left leg, loops over
        // the top, and ends on an inner leg stopping at 0.68 of the height, which forms an open
        // clip.
        path.moveTo(w * 0.72f, h * 0.30f)
        path.lineTo(w * 0.72f, h * 0.70f)
        path.cubicTo(w * 0.72f, h * 0.95f, w * 0.30f, h * 0.95f, w * 0.30f, h * 0.70f)
        path.lineTo(w * 0.30f, h * 0.22f)
        path.cubicTo(w * 0.30f, h * 0.02f, w * 0.60f, h * 0.02f, w * 0.60f, h * 0.22f)
        path.lineTo(w * 0.60f, h * 0.68f)
        drawPath(
            path,
            color,
            style = Stroke(
                width = 1.5.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            ),
        )
    }
}
