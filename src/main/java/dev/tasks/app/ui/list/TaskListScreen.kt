/*
 * Renders the task screen from TasksViewModel state and sends every user action back to the view
 * model. TaskListScreen collects the state, works out which list is shown, where a new task would
 * go and which groups are open, then builds the bar, filters, list content, sheets, dialogs and
 * snackbar from those values. Row rendering is shared through taskItems: listItems flattens rows
 * into items, rowKind picks how each row behaves, and RowHandlers binds the view model calls to
 * one list id. The attachment opener is provided once at the top through LocalRowAttachmentOpener
 * and read by every task row.
 */
package dev.tasks.app.ui.list

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.tasks.app.data.DisplayHolder
import dev.tasks.app.sync.files.AttachmentsBackend
import dev.tasks.app.ui.InList
import dev.tasks.app.ui.JoinLinkSheet
import dev.tasks.app.ui.ListView
import dev.tasks.app.ui.OpenSheet
import dev.tasks.app.ui.SnackbarMessage
import dev.tasks.app.ui.TasksViewModel
import dev.tasks.app.ui.attachments.AttachmentsPanel
import dev.tasks.app.ui.attachments.rememberAttachmentOpener
import dev.tasks.app.ui.calendar.CalendarDropdown
import dev.tasks.app.ui.sheet.AddSheet
import dev.tasks.app.ui.sheet.CategorySheet
import dev.tasks.app.ui.sheet.EditSheet
import dev.tasks.app.ui.sheet.NewListSheet
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.categoryInk
import kotlinx.coroutines.launch
import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.Progress
import uniffi.tasks_core.Row

/**
 * Text of the banner shown above a list's rows when state.removed is set; kept as a public
 * constant so other code can refer to the exact wording.
 */
const val RemovedBannerText =
    "You were removed from this list. You can still see what was here."

/**
 * Flattens rows into list items: subtasks of a collapsed group are dropped, and an
 * open group is followed by its subtask input row.
 */
fun listItems(
    rows: List<Row>,
    expanded: Set<String>,
    subtaskInput: String?,
    expandAll: Boolean = false,
): List<ListItem> {
    // The capacity is only a starting size; each open group adds one SubtaskInput item, so the
    // list can grow past it.
    val out = ArrayList<ListItem>(rows.size + 2)
    // Id of the expanded group whose subtasks are being emitted; its input row is appended once
    // the group ends.
    var openGroup: String? = null
    // Called before every top-level row and once after the loop, so the input row lands after a
    // group's last subtask and never after the next task.
    fun closeGroup() {
        openGroup?.let { out += ListItem.SubtaskInput(it) }
        openGroup = null
    }
    // Carries over to the subtask rows that follow a parent, so this relies on subtasks coming
    // straight after their parent; subtasks before any parent are emitted, since it starts false.
    var collapsed = false
    for (row in rows) {
        if (!row.subtask) {
            closeGroup()
            // A plain task getting its first subtask shows as an empty group.
            val shown = if (row.group == null && row.id == subtaskInput) row.copy(group = Progress(0u, 0u)) else row
            // Example: rows [A (group), a1 (subtask), B] give [A, B] when expanded is empty, and
            // [A, a1, SubtaskInput(A), B] when expanded holds A. With expandAll every group counts
            // as open.
            collapsed = shown.group != null && !expandAll && row.id !in expanded
            // The empty group made for subtaskInput still needs its id in expanded, or expandAll,
            // before its input row appears.
            if (shown.group != null && !collapsed) openGroup = row.id
            out += ListItem.Task(shown)
            continue
        }
        if (!collapsed) out += ListItem.Task(row)
    }
    // Closes the last group so it gets its input row too.
    closeGroup()
    return out
}

/**
 * Reads everything from the view model state and keeps only whether the new-list and join-link
 * sheets are open as local saveable flags; all other changes go through view model calls.
 */
@Composable
fun TaskListScreen(
    viewModel: TasksViewModel,
    onOpenSettings: () -> Unit = {},
    onJoinLink: ((String) -> Unit)? = null,
    onOpenPairing: () -> Unit = {},
    update: UpdateOffer? = null,
    attachments: AttachmentsBackend? = null,
) {
    // Collection pauses while the lifecycle is below started, so the screen does not react to
    // state in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // listId is set only for a single-list view, and allSections only for the All view, so at most
    // one of list and allSections is non-null.
    val listId = (state.view as? ListView.One)?.listId
    val list = state.list.takeIf { listId != null }
    val allSections = state.allSections.takeIf { state.view == ListView.All }
    val context = LocalContext.current
    // Remembered so the store is looked up once; it supplies and records the last list picked in
    // the switcher.
    val displayStore = remember { DisplayHolder.get(context) }
    // rememberSaveable keeps these flags across configuration changes.
    var showNewList by rememberSaveable { mutableStateOf(false) }
    var showJoinLink by rememberSaveable { mutableStateOf(false) }
    // Example: an open list that is not removed is used as is; an open but removed list gives
    // null, so no add button; in the All view defaultAddList chooses from the addable lists using
    // the last list picked.
    val addList = listId?.takeIf { it !in state.removedLists }
        ?: if (listId == null) defaultAddList(state.addableLists, displayStore.lastList()) else null
    // The view model stores open groups with their list id; this keeps only the ids of groups in
    // the current list, matching on null in the All view.
    val expanded = state.expanded.filter { it.listId == listId }.mapTo(HashSet()) { it.id }
    val subtaskInput = state.subtaskInput?.takeIf { it.listId == listId }?.id
    val snackbarHost = remember { SnackbarHostState() }
    val snackbar = state.snackbar
    // Keyed on the message, so a new message cancels the previous run and its pending
    // showSnackbar; a null message dismisses whatever is still on screen.
    LaunchedEffect(snackbar) {
        val message = snackbar ?: run {
            snackbarHost.currentSnackbarData?.dismiss()
            return@LaunchedEffect
        }
        val action = when (message) {
            is SnackbarMessage.Undoable -> "Undo"
            is SnackbarMessage.PairRequest -> "Open"
            else -> null
        }
        // Suspends until the user taps the action or the snackbar times out or is dismissed;
        // messages with an action stay up for the long duration.
        val result = snackbarHost.showSnackbar(
            message.text,
            action,
            duration = if (action != null) SnackbarDuration.Long else SnackbarDuration.Short,
        )
        // Undo hands the message to undo without calling dismissSnackbar here; a pair request is
        // dismissed before pairing opens; other kinds have no action, so only their dismissal
        // reaches the view model.
        when (result) {
            SnackbarResult.ActionPerformed -> when (message) {
                is SnackbarMessage.Undoable -> viewModel.undo(message)
                is SnackbarMessage.PairRequest -> {
                    viewModel.dismissSnackbar(message)
                    onOpenPairing()
                }
                else -> Unit
            }
            SnackbarResult.Dismissed -> viewModel.dismissSnackbar(message)
        }
    }
    // Only enabled while the calendar is open or a day is picked; otherwise back goes to the next
    // handler.
    BackHandler(state.calendarOpen || state.pickedDay != null) { viewModel.onBack() }
    // Without an attachments backend there is no opener, and rows get no attachment-open callback.
    val opener = attachments?.let { rememberAttachmentOpener(it, viewModel::showNotice, true) }

    // Rows read this local in taskItems, so the same opener serves the single list and the All
    // view.
    CompositionLocalProvider(LocalRowAttachmentOpener provides opener) {
        Box(Modifier.fillMaxSize()) {
            // Anything layered over the screen hides it from accessibility and focus.
            val covered = state.sheet != null || showNewList || showJoinLink
            Column(
                Modifier.fillMaxSize().background(TasksTheme.colors.ground).then(
                    if (covered) Modifier.clearAndSetSemantics {}.focusProperties { canFocus = false } else Modifier
                )
            ) {
                // Choosing a single list records it as the last list before selecting the view,
                // which later feeds defaultAddList; the join-link entry gets null when no join
                // handler was given.
                AppBar(
                    state.today,
                    onOpenSettings,
                    { modifier ->
                        ListSwitcher(
                            if (state.noLists) "Kromba" else switcherTitle(state.view, state.lists),
                            state.view,
                            state.lists,
                            { view ->
                                (view as? ListView.One)?.let { displayStore.setLastList(it.listId) }
                                viewModel.selectView(view)
                            },
                            { showNewList = true },
                            modifier,
                            if (onJoinLink == null) null else ({ showJoinLink = true }),
                        )
                    },
                    viewModel::toggleCalendar,
                    state.calendarOpen && !state.noLists,
                )
                // Shown only when an update offer is passed in.
                update?.let { UpdateBanner(it.onDownload, it.onNotNow) }
                Box(Modifier.fillMaxSize()) {
                    // Same condition drives the bar's calendar flag, the scrim and the dropdown,
                    // so they open and close together.
                    val calendarShown = state.calendarOpen && !state.noLists
                    // While the calendar covers the content, the content is hidden from
                    // accessibility and cannot take focus; the scrim takes the taps.
                    Column(
                        Modifier.fillMaxSize().then(
                            if (calendarShown) Modifier.clearAndSetSemantics {}.focusProperties { canFocus = false }
                            else Modifier
                        )
                    ) {
                        if (!state.noLists) {
                            // Example: in the All view, sections with 2 and 3 overdue give 5; with
                            // neither list nor sections loaded it is 0. The unsigned sum is
                            // converted to Int for FilterRow.
                            val overdue = list?.overdueCount
                                ?: allSections?.sumOf { it.list.overdueCount }
                                ?: 0u
                            FilterRow(
                                state.filter,
                                overdue.toInt(),
                                viewModel::selectRange,
                                viewModel::toggleOverdue,
                                viewModel::toggleMine,
                                pickedDay = state.pickedDay,
                                today = state.today,
                                onClearDay = viewModel::clearDay,
                            )
                        }
                        // The load error shows only when lists exist and neither a single list nor
                        // the All view sections are loaded.
                        if (state.noLists) {
                            NoListsContent({ showNewList = true })
                        } else if (list == null && allSections == null && state.loadFailed) {
                            EmptyMessage("Couldn't load your tasks.")
                        }
                        if (allSections != null && !state.noLists) {
                            AllListsContent(allSections, state, viewModel)
                        }
                        if (list != null && listId != null && state.removed) {
                            RemovedBanner()
                        }
                        if (list != null && listId != null) {
                            // Bottom padding leaves room under the last rows for the add button
                            // and snackbar, which sit at the bottom of the screen.
                            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
                                // Keyed item so the empty state keeps its identity while the
                                // filter changes.
                                if (list.sections.isEmpty()) {
                                    item(key = "empty") {
                                        EmptyState(state.filter, pickedDay = state.pickedDay, today = state.today)
                                    }
                                }
                                for (section in list.sections) {
                                    val ink = categoryInk(section.category.color)
                                    // Header keys use category ids, which must be unique within
                                    // this list for LazyColumn keys not to clash; the header stays
                                    // pinned while its rows scroll.
                                    stickyHeader(key = "header-" + section.category.id) {
                                        val removed = state.removed
                                        val renaming = state.renamingCategory == InList(listId, section.category.id)
                                        CategoryHeader(
                                            section,
                                            renaming,
                                            { viewModel.openAdd(listId, section.category.id) },
                                            { viewModel.startRename(listId, section.category.id) },
                                            { viewModel.renameCategory(listId, section.category.id, it) },
                                            { viewModel.cancelRename(listId, section.category.id) },
                                            { viewModel.requestDeleteCategory(listId, section.category.id) },
                                            removed,
                                        )
                                    }
                                    // Empty key prefix, as only one list is shown here. A removed
                                    // list is read-only, and a picked day shows every group
                                    // expanded with group toggling turned off.
                                    taskItems(
                                        "",
                                        listId,
                                        section.rows,
                                        ink,
                                        expanded,
                                        subtaskInput,
                                        viewModel,
                                        state.removed,
                                        state.pickedDay != null,
                                    )
                                }
                                // A removed list cannot get new categories, so the chip is left
                                // out.
                                if (!state.removed) {
                                    item(key = "add-category") {
                                        Chip(
                                            "+ Category",
                                            false,
                                            TasksTheme.colors.muted,
                                            Modifier.padding(start = 16.dp, top = 16.dp, bottom = 24.dp),
                                            { viewModel.openNewCategory(listId) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Placed after the content and before the dropdown in the Box, so it sits
                    // between them; no ripple is drawn and it is hidden from accessibility.
                    if (calendarShown) {
                        // Tapping outside the open calendar closes it.
                        Box(
                            Modifier.fillMaxSize()
                                .testTag("calendar-scrim")
                                .clearAndSetSemantics {}
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClickLabel = "Close calendar",
                                    onClick = viewModel::closeCalendar,
                                )
                        )
                    }
                    // Drawn last in this Box so the calendar stays above the scrim.
                    DropDown(state.calendarOpen && !state.noLists) {
                        CalendarDropdown(
                            state.calendarMonth,
                            state.calendarDays,
                            state.today,
                            state.pickedDay,
                            state.calendarWeekStart,
                            viewModel::showMonth,
                            viewModel::pickDay,
                            viewModel::closeCalendar,
                        )
                    }
                }
            }
            // The add button shows only when nothing covers the screen, the calendar is closed, a
            // target list is known and lists exist.
            if (state.sheet == null && !showNewList && !showJoinLink && !state.calendarOpen &&
                addList != null && !state.noLists
            ) {
                // Opens the add sheet with no category.
                Fab({ viewModel.openAdd(addList, null) }, Modifier.align(Alignment.BottomEnd).padding(16.dp))
            }
            val sheet = state.sheet
            val addDefaults = state.addDefaults
            // Waits for addDefaults as well as the Add sheet; the list picker is offered only in
            // the All view, and picking a list reopens the add sheet for that list.
            if (sheet is OpenSheet.Add && addDefaults != null) {
                AddSheet(
                    sheet.categoryId,
                    addDefaults,
                    state.today,
                    state.addableLists.takeIf { state.view == ListView.All },
                    sheet.listId,
                    { viewModel.openAdd(it, null) },
                    { title, due, assignee, categoryId ->
                        viewModel.add(sheet.listId, title, categoryId, due, assignee)
                    },
                    viewModel::closeSheet,
                )
            }
            // A list that was created becomes the last list used; the sheet closes whether or not
            // an id came back.
            if (showNewList) {
                NewListSheet(
                    { name ->
                        viewModel.createList(context, name)?.let { displayStore.setLastList(it) }
                        showNewList = false
                    },
                    { showNewList = false },
                )
            }
            // The sheet is closed before the link is passed on.
            if (showJoinLink && onJoinLink != null) {
                JoinLinkSheet(
                    { link ->
                        showJoinLink = false
                        onJoinLink(link)
                    },
                    { showJoinLink = false },
                )
            }
            if (sheet is OpenSheet.NewCategory) {
                CategorySheet({ name -> viewModel.addCategory(sheet.listId, name) }, viewModel::closeSheet)
            }
            // The name falls back to "category" when the section can no longer be found. Example:
            // a count of 1 reads "Delete Work and its 1 task?", and 3 reads "its 3 tasks?".
            state.pendingCategoryDelete?.let { pending ->
                val (deleteListId, categoryId, taskCount) = pending
                val name = state.shown(deleteListId)?.sections
                    ?.firstOrNull { it.category.id == categoryId }?.category?.name ?: "category"
                AlertDialog(
                    onDismissRequest = viewModel::cancelDeleteCategory,
                    confirmButton = {
                        TextButton(
                            { viewModel.confirmDeleteCategory(deleteListId, categoryId) },
                            Modifier.testTag("confirm-delete-category"),
                        ) { Text("Delete") }
                    },
                    dismissButton = {
                        TextButton(viewModel::cancelDeleteCategory) { Text("Cancel") }
                    },
                    text = {
                        Text("Delete $name and its $taskCount ${if (taskCount == 1) "task" else "tasks"}?")
                    },
                )
            }
            val editContext = state.editContext
            // Needs both the Edit sheet and its loaded context. The attachments panel is present
            // only with a backend, and it allows changes only while the list is not removed.
            if (sheet is OpenSheet.Edit && editContext != null) {
                EditSheet(
                    editContext,
                    state.today,
                    { edit, pick -> viewModel.save(sheet.listId, sheet.id, edit, pick) },
                    { viewModel.toggleComplete(sheet.listId, sheet.id) },
                    { edit, pick -> viewModel.startSubtask(sheet.listId, sheet.id, edit, pick) },
                    { viewModel.deleteFromSheet(sheet.listId, sheet.id) },
                    viewModel::closeSheet,
                    attachments?.let { backend ->
                        AttachmentsPanel(
                            sheet.listId,
                            backend,
                            sheet.listId !in state.removedLists,
                        ) { taskId, attachmentId -> viewModel.removeAttachment(sheet.listId, taskId, attachmentId) }
                    },
                )
            }
            // Drawn after the sheets and dialog, so viewers appear above them.
            opener?.Viewers()
            // Lifted 80dp to clear the add button when no sheet is open, and kept at the bottom
            // edge when a sheet is open.
            SnackbarHost(
                snackbarHost,
                Modifier.align(Alignment.BottomCenter).padding(bottom = (if (sheet == null) 80 else 0).dp),
            )
        }
    }
}

/**
 * Expands and fades the content in, and shrinks and fades it out.
 */
@Composable
private fun DropDown(visible: Boolean, content: @Composable () -> Unit) {
    AnimatedVisibility(
        visible,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        content()
    }
}

@Composable
private fun RemovedBanner() {
    Text(
        RemovedBannerText,
        Modifier.fillMaxWidth()
            .background(TasksTheme.colors.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("removed-banner"),
        color = TasksTheme.colors.ink,
        style = TasksType.body,
    )
}

/** Accessibility actions for a task row, standing in for its gestures. */
fun rowActions(
    row: Row,
    onToggleComplete: (String) -> Unit,
    onOpen: (String) -> Unit,
    onDelete: (String) -> Unit,
): List<CustomAccessibilityAction> = buildList {
    // A preview row offers only Edit, which opens row.opens rather than its own id. Other rows:
    // plain tasks get Complete or Reopen, groups get Edit, and every one gets Delete. Each action
    // returns true to report it was handled.
    if (row.preview) {
        add(CustomAccessibilityAction("Edit") { onOpen(row.opens); true })
    } else {
        if (row.group == null) {
            add(CustomAccessibilityAction(if (row.completed) "Reopen" else "Complete") { onToggleComplete(row.id); true })
        }
        if (row.group != null) {
            add(CustomAccessibilityAction("Edit") { onOpen(row.id); true })
        }
        add(CustomAccessibilityAction("Delete") { onDelete(row.id); true })
    }
}

/**
 * Read-only wins over preview, so a preview row in a removed list is read-only.
 */
fun rowKind(row: Row, readOnly: Boolean): RowKind = when {
    readOnly -> RowKind.ReadOnly
    row.preview -> RowKind.Preview
    else -> RowKind.Swipeable
}

/**
 * Binds every row callback to one list id, so rows pass only task ids; today reads the current
 * state each time it is called.
 */
fun TasksViewModel.rowHandlers(listId: String): RowHandlers = RowHandlers(
    toggleGroup = { toggleGroup(listId, it) },
    open = { openEdit(listId, it) },
    toggleComplete = { toggleComplete(listId, it) },
    delete = { delete(listId, it) },
    openSubtaskInput = { openSubtaskInput(listId, it) },
    addSubtask = { parent, label -> addSubtask(listId, parent, label) },
    closeSubtaskInput = { closeSubtaskInput(listId, it) },
    changeDue =
        { id, due ->
            changeDue(listId, id, due)
        },
    changeAssignee = { id, assignee -> changeAssignee(listId, id, assignee) },
    members = { membersOf(listId) },
    today = { state.value.today },
    attachments = { taskId -> attachmentsOf(listId, taskId) },
    listId = listId,
)

/**
 * Builds the handlers from the view model for listId, then defers to the handler-based overload.
 */
fun LazyListScope.taskItems(
    keyPrefix: String,
    listId: String,
    rows: List<Row>,
    ink: Color,
    expanded: Set<String>,
    subtaskInput: String?,
    viewModel: TasksViewModel,
    readOnly: Boolean = false,
    expandAll: Boolean = false,
) = taskItems(keyPrefix, rows, ink, expanded, subtaskInput, viewModel.rowHandlers(listId), readOnly, expandAll)

fun LazyListScope.taskItems(
    keyPrefix: String,
    rows: List<Row>,
    ink: Color,
    expanded: Set<String>,
    subtaskInput: String?,
    handlers: RowHandlers,
    readOnly: Boolean = false,
    expandAll: Boolean = false,
) {
    // Read-only lists drop the subtask input rows, so no subtask can be added there.
    val flat = listItems(rows, expanded, subtaskInput, expandAll).filter { !readOnly || it is ListItem.Task }
    // Prefixed keys keep the same task ids from clashing when several lists share one LazyColumn;
    // content type by class lets tasks and input rows reuse their own kind of slot.
    items(flat, key = { keyPrefix + it.key }, contentType = { it::class }) { item ->
        when (item) {
            is ListItem.SubtaskInput ->
                SubtaskRow(
                    groupId = item.groupId,
                    ink = ink,
                    open = subtaskInput == item.groupId,
                    onOpen = { handlers.openSubtaskInput(item.groupId) },
                    onAdd = { label -> handlers.addSubtask(item.groupId, label) },
                    onClose = { handlers.closeSubtaskInput(item.groupId) },
                )
            is ListItem.Task -> {
                val row = item.row
                val opener = LocalRowAttachmentOpener.current
                val scope = rememberCoroutineScope()
                // Remembered on its inputs so rows get a stable callback; opening runs in the
                // row's coroutine scope, and the last argument allows changes only when the list
                // is not read-only.
                val onOpenAttachment: ((AttachmentInfo) -> Unit)? = opener?.let { attachmentOpener ->
                    remember(scope, attachmentOpener, handlers, readOnly) {
                        { attachment: AttachmentInfo ->
                            scope.launch { attachmentOpener.open(handlers.listId, attachment, handlers.members(), !readOnly) }
                            // Returns Unit so the callback's type does not become the launched
                            // Job.
                            Unit
                        }
                    }
                }
                // Rebuilt only when the handlers or the row change; the load itself runs when
                // TaskRow calls it.
                val loadAttachments: suspend () -> List<AttachmentInfo> =
                    remember(handlers, row) { suspend { handlers.attachments(row.id) } }
                // Read-only rows can only toggle groups and open attachments; preview rows cannot
                // swipe; all other rows get the full set of actions.
                when (rowKind(row, readOnly)) {
                    RowKind.ReadOnly ->
                        TaskRow(
                            row = row,
                            ink = ink,
                            expanded = (expandAll && row.group != null) || row.id in expanded,
                            onToggleGroup = if (expandAll) null else remember(handlers, row) {
                                { handlers.toggleGroup(row.id) }
                            },
                            onOpenAttachment = onOpenAttachment,
                            loadAttachments = loadAttachments,
                        )
                    RowKind.Preview ->
                        // The preview row consumes taps; its only actions go through accessibility.
                        Box(
                            modifier =
                                Modifier.pointerInput(Unit) {
                                    // Keyed on Unit, so the tap detector is not restarted on
                                    // recomposition.
                                    detectTapGestures {}
                                },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Never shown expanded; checking still toggles completion through the
                            // handlers.
                            TaskRow(
                                row = row,
                                ink = ink,
                                expanded = false,
                                onToggleGroup = {},
                                onCheck = { handlers.toggleComplete(row.id) },
                                actions = rowActions(row, handlers.toggleComplete, handlers.open, handlers.delete),
                            )
                        }
                    RowKind.Swipeable -> {
                        // Only plain tasks can be swiped to complete; groups can still be swiped
                        // to delete.
                        SwipeRow(
                            canComplete = row.group == null,
                            onToggleComplete = { handlers.toggleComplete(row.id) },
                            onDelete = { handlers.delete(row.id) },
                        ) {
                            // Toggling groups is turned off when every group is forced open.
                            TaskRow(
                                row = row,
                                ink = ink,
                                expanded = (expandAll && row.group != null) || row.id in expanded,
                                onToggleGroup = if (expandAll) null else ({ handlers.toggleGroup(row.id) }),
                                onOpen = { handlers.open(row.id) },
                                onCheck = { handlers.toggleComplete(row.id) },
                                actions = rowActions(row, handlers.toggleComplete, handlers.open, handlers.delete),
                                onChangeDate = { due -> handlers.changeDue(row.id, due.orEmpty()) },
                                today = handlers.today(),
                                onChangeAssignee = { assignee -> handlers.changeAssignee(row.id, assignee) },
                                loadMembers = handlers.members,
                                onOpenAttachment = onOpenAttachment,
                                loadAttachments = loadAttachments,
                            )
                        }
                    }
                }
            }
        }
    }
}
