/*
 * Renders the edit sheet for one task and turns the user's changes into a TaskEdit plus an
 * optional AssigneePick. EditSheet keeps each field in rememberSaveable state keyed by the task
 * id. A null value or an unset flag marks a field the user has not touched, and each row shows the
 * edited value, falling back to the task's own. Save and the subtask action both pass that state
 * through buildEdit and buildPick, so an untouched due date, repeat or note goes out as null, and
 * an untouched assignee goes out as no pick at all. GridRow, GridChip, NoteIcon, NoteField and
 * ActionText draw the rows, and clampNote caps the note as it is typed.
 */
package dev.tasks.app.ui.sheet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import dev.tasks.app.ui.AssigneePick
import dev.tasks.app.ui.EditContext
import dev.tasks.app.ui.attachments.AttachmentsPanel
import dev.tasks.app.ui.attachments.AttachmentsRow
import dev.tasks.app.ui.list.CheckBoxVisual
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.categoryInk
import dev.tasks.app.ui.theme.focusRing

import java.time.LocalDate

import kotlinx.coroutines.launch

import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Repeat
import uniffi.tasks_core.TaskEdit

/**
 * Edit — a scrolling Column with the title row (and its note toggle), the note field,
 * attachments, the completion/delete row, then grid rows for due, repeat, category and
 * assignee, and Save.
 */
private val EditRowHeight = 30.dp
/**
 * Width of the label column in GridRow, so the controls in every grid row start at the same
 * horizontal position.
 */
private val EditLabelW = 76.dp
/**
 * The order here is the order of the Repeat chips; each label, lowercased, also forms the chip's
 * test tag, such as "repeat-weekly".
 */
private val EDIT_REPEAT = listOf(
    "None" to Repeat.NONE,
    "Daily" to Repeat.DAILY,
    "Weekly" to Repeat.WEEKLY,
    "Monthly" to Repeat.MONTHLY,
    "Yearly" to Repeat.YEARLY,
)

/** The note field's hard cap. */
const val NoteLimit = 4000

/**
 * [onSave] receives the edit and the assignee pick (null when the assignee was not
 * touched); it is called from a coroutine launched by Save.
 */
@Composable
fun EditSheet(
    context: EditContext,
    today: LocalDate,
    onSave: suspend (TaskEdit, AssigneePick?) -> Boolean,
    onToggleComplete: () -> Unit,
    onSubtask: (TaskEdit, AssigneePick?) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    attachments: AttachmentsPanel? = null,
) {
    // Each state below is keyed by task.id, so opening the sheet on a different task starts every
    // field fresh instead of carrying over the previous task's edits.
    val colors = TasksTheme.colors
    val task = context.detail
    // subtaskCount is unsigned, hence the 0u comparison; a task with subtasks is treated as a
    // group and loses its completion toggle, due date and repeat rows.
    val hasChildren = task.subtaskCount > 0u
    val isChild = task.parentId != null
    val scope = rememberCoroutineScope()
    val titleFocus = remember { FocusRequester() }
    // The initial selection spans the whole title, so the first keystroke replaces it; the
    // TextFieldValue saver keeps both text and selection across recreation.
    val title = rememberSaveable(task.id, stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(task.title, TextRange(0, task.title.length)))
    }
    // null = not edited; the sheet then shows the task's own due date.
    val due = rememberSaveable(task.id) { mutableStateOf<String?>(null) }
    // Unlike due and repeat, the category starts from the task's own value and is always sent
    // back, edited or not.
    val category = rememberSaveable(task.id) { mutableStateOf(task.categoryId) }
    // assign records whether the assignee row was touched at all, while picked holds the chosen
    // member id, where null means Anyone; both flow into buildPick.
    val assign = rememberSaveable(task.id) { mutableStateOf(false) }
    val picked = rememberSaveable(task.id) { mutableStateOf<String?>(null) }
    val confirmDel = rememberSaveable(task.id) { mutableStateOf(false) }
    val note = task.note ?: ""
    // Seeded from the task's note, or "" when it has none; buildEdit compares against this same
    // note value to decide whether the note changed.
    val noteText = rememberSaveable(task.id) { mutableStateOf(note) }
    /** Whether the note field is open. Collapsed by default; the note icon in the title
     *  row toggles it. */
    val showNote = rememberSaveable(task.id) { mutableStateOf(false) }
    // Null until a Repeat chip is tapped; the row then shows task.repeat, and buildEdit sends null
    // so the repeat stays as it was.
    val repeat = rememberSaveable(task.id) { mutableStateOf<Repeat?>(null) }
    // Controls only whether the date picker is showing; it is not keyed by the task id, unlike the
    // edit fields.
    val picker = rememberSaveable { mutableStateOf(false) }
    // Runs once per task id, putting focus in the title so the fully selected title is ready to
    // overwrite.
    LaunchedEffect(task.id) { titleFocus.requestFocus() }

    // An empty string is a real value, set by "No date", and differs from null, which means the
    // due date was not edited.
    val dueIn = due.value ?: task.due
    val canSave = title.value.text.isNotBlank()
    // Until the assignee row is touched the task's own assignee shows; after that, picked wins
    // even when it is null (Anyone).
    val assigneeIn = if (assign.value) picked.value else task.assigneeId

    // The Save button's enabled state follows canSave, which is recomputed on every recomposition
    // from the live title text.
    Sheet(onDismiss = onDismiss, title = "Edit task") {
        val fieldText = TasksType.body.copy(color = colors.ink)
        val sentence = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
        // Enabled only while the note is open, so Back first collapses the note before any other
        // back handling applies.
        BackHandler(showNote.value) { showNote.value = false }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title row — the field, then the note icon.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(titleFocus)
                        .testTag("edit-title"),
                    textStyle = fieldText,
                    keyboardOptions = sentence,
                    singleLine = true,
                    cursorBrush = SolidColor(colors.accent),
                    decorationBox = { inner ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 38.dp)
                                .border(
                                    BorderStroke(1.dp, colors.border),
                                    RoundedCornerShape(8.dp),
                                )
                                .padding(horizontal = 12.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) { inner() }
                    },
                )
                // The icon's tint follows the live note text, so it turns accent as soon as
                // anything is typed, even with the field collapsed again.
                NoteIcon(hasText = noteText.value.isNotEmpty(), onClick = { showNote.value = !showNote.value })
            }
            if (showNote.value) {
                // Edits reach noteText already clamped by NoteField; the note keeps its text when
                // collapsed because the state lives here, not in NoteField.
                NoteField(
                    value = noteText.value,
                    onChange = { noteText.value = it },
                    onClose = { showNote.value = false },
                )
            }
            // Attachments, when the caller provides a panel for them.
            if (attachments != null) {
                // Removal is forwarded with this task's id; the list of attachments shown comes
                // from the task detail, not from local state.
                AttachmentsRow(
                    listId = attachments.listId,
                    taskId = task.id,
                    attachments = task.attachments,
                    members = context.members,
                    backend = attachments.backend,
                    canEdit = attachments.canEdit,
                    syncOn = context.attachSync,
                    onRemove = { attachments.onRemove(task.id, it) },
                )
            }
            // Replaces the action row with an inline confirmation; Delete is only reachable
            // through this second step.
            if (confirmDel.value) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = EditRowHeight),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // For a group the count is spelled out, for example a count of 1 reads "Delete
                    // this group and its 1 subtask?" and 3 reads "…its 3 subtasks?".
                    Text(
                        text = if (hasChildren) "Delete this group and its ${task.subtaskCount} " +
                            (if (task.subtaskCount == 1u) "subtask" else "subtasks") + "?"
                        else "Delete this task?",
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        style = TasksType.body,
                    )
                    // Calls onDelete directly, with no local state change; closing the sheet
                    // afterwards is left to the caller.
                    ActionText("Delete", colors.danger, "confirm-delete", onDelete)
                    // Returns to the normal action row without touching any other edits.
                    ActionText("Cancel", colors.muted, "cancel-delete") { confirmDel.value = false }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = EditRowHeight),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The completion toggle; a group has none.
                    if (!hasChildren) {
                        // The checked state shown comes from task.completed, not local state, so
                        // it only changes when the caller supplies an updated detail after
                        // onToggleComplete.
                        Row(
                            Modifier
                                .weight(1f)
                                .heightIn(min = EditRowHeight)
                                .testTag("edit-complete")
                                .focusRing()
                                .semantics(mergeDescendants = false) {
                                    role = Role.Checkbox
                                    stateDescription =
                                        if (task.completed) "Completed" else "Not completed"
                                }
                                .clickable(onClick = onToggleComplete),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CheckBoxVisual(checked = task.completed)
                            Text(
                                text = if (task.completed) "Completed — tap to reopen"
                                else "Mark as completed",
                                color = colors.ink,
                                maxLines = 1,
                                style = TasksType.body,
                            )
                        }
                    } else {
                        // Takes up the toggle's weighted space so "+ Sub" and Delete stay pushed
                        // to the right end for groups.
                        Box(Modifier.weight(1f))
                    }
                    // Shown only for top-level tasks, so a subtask cannot be given subtasks of its
                    // own.
                    if (!isChild) {
                        ActionText("+ Sub", colors.accent, "edit-sub") {
                            // Hands over the current unsaved edits built the same way as Save, so
                            // nothing typed so far is lost when starting a subtask.
                            onSubtask(
                                buildEdit(title, due, category, noteText, note, repeat),
                                buildPick(assign, picked),
                            )
                        }
                    }
                    ActionText("Delete", colors.danger, "edit-delete") { confirmDel.value = true }
                }
            }
            // Due — preset chips plus a date picker. Hidden for groups.
            if (!hasChildren) GridRow("Due") {
                // Inside this row, picked is a local flag meaning "a custom date is set"; it is
                // separate from the assignee state of the same name.
                val p = DuePresets(today)
                val saved = dueIn
                // A due date equal to any preset lights that preset's chip and leaves picked
                // false; a non-empty date matching none of them lights the picker chip instead,
                // labelled with that date.
                val picked =
                    saved != null && saved != "" && listOf(p.today, p.tomorrow, p.in7, p.in30).none { it == saved }
                GridChip("Today", saved == p.today, colors.accent) { due.value = p.today }
                GridChip("Tomorrow", saved == p.tomorrow, colors.accent) { due.value = p.tomorrow }
                GridChip("In 7 days", saved == p.in7, colors.accent) { due.value = p.in7 }
                GridChip("In 30 days", saved == p.in30, colors.accent) { due.value = p.in30 }
                // Selects "" rather than null, so Save sends an explicit empty due date and does
                // not leave the date unchanged.
                GridChip("No date", saved == "", colors.accent) { due.value = "" }
                // The !! is covered by picked, which is only true when saved is non-null and
                // non-empty.
                GridChip(
                    label = if (picked) pillDate(saved!!, today) else "Pick a date",
                    selected = picked,
                    tint = colors.accent,
                ) { picker.value = true }
                // True only when the due date equals a preset, so the actual date of the lit
                // preset chip is shown beside the chips.
                if (saved != null && saved.isNotEmpty() && !picked) {
                    Text(
                        pillDate(saved, today),
                        modifier = Modifier.testTag("edit-due-shown"),
                        color = colors.muted,
                        style = TasksType.date,
                    )
                }
            }
            // Repeat. Hidden for groups.
            if (!hasChildren) {
                GridRow("Repeat") {
                    // The chip for the edited value is lit, or the task's own repeat while
                    // repeat.value is still null.
                    val current = repeat.value ?: task.repeat
                    for ((label, value) in EDIT_REPEAT) {
                        GridChip(
                            label, current == value, colors.accent,
                            modifier = Modifier.testTag("repeat-${label.lowercase()}"),
                        ) { repeat.value = value }
                    }
                }
            }
            // Category — one chip per category, in its own ink. Hidden for subtasks.
            if (!isChild) {
                // The chip whose id equals the current category is lit; tapping another moves the
                // selection, and at most one chip is lit when ids are distinct.
                GridRow("Category") {
                    for (info in context.categories) {
                        GridChip(info.name, info.id == category.value, categoryInk(info.color)) {
                            category.value = info.id
                        }
                    }
                }
            }
            // Assignee — Anyone first, then each active member.
            GridRow("Assignee") {
                // Sets assign as well as clearing picked, so buildPick returns a pick with a null
                // member, which is distinct from the null returned when the assignee was never
                // touched.
                GridChip("Anyone", assigneeIn == null, colors.accent) {
                    assign.value = true
                    picked.value = null
                }
                // Only active members get chips, so a task assigned to an inactive member shows no
                // lit chip until one is chosen.
                for (member in context.members.filter { it.active }) {
                    GridChip(memberLabel(member), member.memberId == assigneeIn, colors.accent) {
                        assign.value = true
                        picked.value = member.memberId
                    }
                }
            }
            // Save, full width; disabled while the title is blank.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .testTag("save-changes")
                    .semantics(mergeDescendants = false) {
                        // The disabled semantics mirror clickable's enabled flag, so accessibility
                        // services report the blank-title state too.
                        if (!canSave) {
                            disabled()
                        }
                    }
                    .focusRing()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (canSave) colors.accent else colors.faint)
                    .clickable(
                        enabled = canSave,
                        role = Role.Button,
                    ) {
                        // Launched in the sheet's remembered scope, so the suspend call is
                        // cancelled if the sheet leaves composition mid-save.
                        scope.launch {
                            onSave(
                                buildEdit(title, due, category, noteText, note, repeat),
                                buildPick(assign, picked),
                            )
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The label stays white while the background switches between accent and faint
                // with canSave.
                Text("Save changes", color = Color.White, style = TasksType.body)
            }
        }
    }
    // Composed outside the Sheet content; it starts from the shown due date, writes the chosen
    // date into due, and its last lambda hides it again.
    if (picker.value) {
        DatePickerFor(dueIn, today, onPicked = { due.value = it }) { picker.value = false }
    }
}

/** Builds the save payload; a note left as it was goes back as null. */
internal fun buildEdit(
    title: MutableState<TextFieldValue>,
    due: MutableState<String?>,
    category: MutableState<String>,
    note: MutableState<String>,
    originalNote: String,
    repeat: MutableState<Repeat?>,
): TaskEdit {
    // Because originalNote is the task note or "", a task with no note whose field is still empty
    // sends null, not an empty note.
    val body = note.value
    // Any edit that ends back at the original text, such as typing and then deleting a character,
    // also counts as unchanged and sends null.
    val noteField = if (body == originalNote) null else body
    // The title is sent exactly as typed, without trimming; due and repeat pass through as null
    // when not edited.
    return TaskEdit(
        title = title.value.text,
        due = due.value,
        categoryId = category.value,
        note = noteField,
        repeat = repeat.value,
    )
}

/**
 * Returns null while the assignee row is untouched, so the caller can leave the assignee alone;
 * otherwise it returns a pick whose null memberId means Anyone.
 */
internal fun buildPick(
    assign: MutableState<Boolean>,
    picked: MutableState<String?>,
): AssigneePick? {
    if (!assign.value) return null
    return AssigneePick(memberId = picked.value)
}

/** One member's label: the name (or "No name yet"), with "(you)" marking your own row,
 *  or "You" when your own row has no name. */
fun memberLabel(member: MemberInfo): String {
    // Name and isYou give four cases: named and you gives "<name> (you)", named only gives the
    // name, unnamed you gives "You", and anything else gives "No name yet".
    val name = member.name
    return when {
        name != null && member.isYou -> "$name (you)"
        name != null -> name
        member.isYou -> "You"
        else -> "No name yet"
    }
}

/** One grid row: a fixed label column, then controls that wrap as a group. */
@Composable
internal fun GridRow(label: String, controls: @Composable () -> Unit) {
    // Top alignment keeps the label level with the first line of chips when the FlowRow wraps onto
    // several lines.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The minimum height matches the action rows, so a single line of label lines up with a
        // row of chips.
        Box(
            Modifier.width(EditLabelW).heightIn(min = EditRowHeight),
            contentAlignment = Alignment.CenterStart,
        ) { Text(label, color = TasksTheme.colors.muted, style = TasksType.body) }
        // The weight gives the chips all the width left after the label column, and FlowRow wraps
        // them onto new lines with 2.dp between lines.
        FlowRow(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) { controls() }
    }
}

/**
 * Passes the same fixed 28.dp value to SheetChip for every chip in the grid rows, so they all
 * match.
 */
@Composable
internal fun GridChip(label: String, selected: Boolean, tint: Color, modifier: Modifier = Modifier, onClick: () -> Unit) =
    SheetChip(label, selected, tint, 28.dp, modifier, onClick)

/**
 * The note toggle, drawn as a small page. Tint separates empty (faint) from has-text
 * (accent).
 */
@Composable
private fun NoteIcon(hasText: Boolean, onClick: () -> Unit) {
    // The icon is drawn at 20.dp inside a 44.dp box, so the touch target is much larger than the
    // drawing.
    val colors = TasksTheme.colors
    val tint = if (hasText) colors.accent else colors.faint
    Box(
        modifier = Modifier
            .size(44.dp)
            .testTag("edit-note")
            .focusRing()
            .semantics(mergeDescendants = false) {
                // The spoken description carries the empty or has-text state that sighted users
                // read from the tint.
                contentDescription = if (hasText) "Note, has text" else "Note, empty"
            }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(20.dp)) {
            // The stroke width is converted from dp so the line stays the same visual thickness on
            // every screen density.
            val stroke = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round)
            // A page: a rounded rectangle with three shorter ruled lines.
            drawRoundRect(
                color = tint,
                topLeft = Offset(size.width * 0.15f, size.height * 0.08f),
                size = Size(size.width * 0.7f, size.height * 0.84f),
                cornerRadius = CornerRadius(2.dp.toPx()),
                style = stroke,
            )
            // Each rule spans 30% to 70% of the width, inside the page's 15% to 85% edges, at 35%,
            // 52% and 69% of the height.
            for (f in listOf(0.35f, 0.52f, 0.69f)) {
                drawLine(
                    color = tint,
                    start = Offset(size.width * 0.3f, size.height * f),
                    end = Offset(size.width * 0.7f, size.height * f),
                    strokeWidth = 1.6f.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * Caps text at [NoteLimit], never splitting a surrogate pair so an emoji at the
 * boundary is dropped whole.
 */
fun clampNote(text: String): String {
    // Text at or under 4000 chars is returned unchanged, including an empty string.
    if (text.length <= NoteLimit) return text
    // If char 3999 is the high half of a pair, the cut moves to 3999; for example, a 4001-char
    // text with an emoji at indices 3999–4000 becomes 3999 chars, otherwise it becomes exactly
    // 4000.
    val end = if (Character.isHighSurrogate(text[NoteLimit - 1])) NoteLimit - 1 else NoteLimit
    return text.substring(0, end)
}

/**
 * The expanded note field: a framed, sentence-cased box of three to eight lines that
 * closes once it loses focus after having held it.
 */
@Composable
private fun NoteField(value: String, onChange: (String) -> Unit, onClose: () -> Unit) {
    val colors = TasksTheme.colors
    val focus = remember { FocusRequester() }
    // True once this field has held focus, so only losing focus afterwards closes it.
    val gained = remember { mutableStateOf(false) }
    // The requested focus fires the first isFocused event, which arms gained, so the field does
    // not close on the unfocused state it starts in.
    LaunchedEffect(Unit) { focus.requestFocus() }
    val fieldText = TasksType.body.copy(color = colors.ink)
    val sentence = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
    val cursor = SolidColor(colors.accent)
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Every change is clamped before it reaches the caller, so pasted text longer than the
        // limit is cut rather than rejected.
        BasicTextField(
            value = value,
            onValueChange = { onChange(clampNote(it)) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .onFocusChanged { state ->
                    if (state.isFocused) gained.value = true else if (gained.value) onClose()
                }
                .testTag("edit-note-field"),
            textStyle = fieldText,
            keyboardOptions = sentence,
            singleLine = false,
            maxLines = 8,
            minLines = 3,
            cursorBrush = cursor,
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 76.dp)
                        .border(BorderStroke(1.dp, colors.border), RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) { inner() }
            },
        )
        // Shows once the note reaches the cap; a note clamped to 3999 chars to keep a surrogate
        // pair whole stays below it and shows no notice.
        if (value.length >= NoteLimit) {
            Text(
                "4,000 characters at most",
                modifier = Modifier.padding(top = 4.dp).testTag("edit-note-limit"),
                color = colors.muted,
                style = TasksType.date,
            )
        }
    }
}

/**
 * A text-only button used for "+ Sub", Delete and Cancel; the tag argument becomes its test tag.
 */
@Composable
private fun ActionText(label: String, color: Color, tag: String, onClick: () -> Unit) {
    // The padding comes after clickable, so the 4.dp on each side is part of the tappable area.
    Box(
        modifier = Modifier
            .heightIn(min = EditRowHeight)
            .testTag(tag)
            .focusRing()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Kept to one line so long labels cannot change the row height.
        Text(label, color = color, maxLines = 1, style = TasksType.body)
    }
}
