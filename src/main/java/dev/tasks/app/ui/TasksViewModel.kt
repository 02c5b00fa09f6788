package dev.tasks.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.Tasks
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.displayNames
import dev.tasks.app.sync.AccountBeingDeletedException
import dev.tasks.app.sync.LocalChangeSink
import dev.tasks.app.ui.calendar.mergeMonths
import dev.tasks.app.ui.calendar.weekStart
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.DateRange
import uniffi.tasks_core.ListFilter
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Row
import uniffi.tasks_core.TaskEdit
import uniffi.tasks_core.TaskList

class TasksViewModel(
    internal val lists: StateFlow<List<OpenList>>,
    private val clock: () -> LocalDate = { LocalDate.now() },
    initialView: ListView? = null,
    private val others: StateFlow<Map<String, List<String?>>> = MutableStateFlow(emptyMap()),
) : ViewModel() {
    /** Told about each local change so it can be synced. */
    var sync: LocalChangeSink? = null
    private var loadJob: Job? = null
    private var calendarJob: Job? = null

    // Starting view: initialView, else the first list not deleted, else All.
    internal val _state = MutableStateFlow(
        (initialView ?: lists.value.firstOrNull { !it.deleted }
            ?.let { ListView.One(it.id) } ?: ListView.All)
            .let { view ->
                TasksState(
                    today = clock(),
                    list = null,
                    filter = if (view == ListView.All) AllListsFilter else DefaultFilter,
                    expanded = emptySet(),
                    view = view,
                    calendarMonth = YearMonth.from(clock()),
                )
            },
    )

    val state: StateFlow<TasksState> = _state.asStateFlow()

    /** Filter of the last completed load; restored when a later load fails. */
    private var shownFilter: ListFilter = _state.value.filter

    /** Picked day of the last completed load; restored when a later load fails. */
    private var shownDay: LocalDate? = _state.value.pickedDay

    // Filter remembered per list, restored when switching back to that list.
    private val filters = mutableMapOf<String, ListFilter>()

    init {
        // Runs onLists for the current snapshot and for every later one.
        viewModelScope.launch { lists.collect(::onLists) }
        // Skip the current value: the lists collector already reads it.
        viewModelScope.launch { others.drop(1).collect { onLists(lists.value) } }
    }

    /** The view's filter with the picked day applied. */
    private fun coreFilter(s: TasksState) = s.filter.copy(day = s.pickedDay?.toString())

    /**
     * Reconcile state with a fresh `lists` snapshot: a view on a list that is gone falls back to
     * All, and panels anchored to such a list are dropped.
     */
    internal fun onLists(all: List<OpenList>) {
        val alive = all.filter { !it.deleted }
        val names = displayNames(all, others.value.mapValues { it.value.filterNotNull() })
        val aliveIds = alive.mapTo(HashSet()) { it.id }
        // Compare-and-set loop: if another coroutine changed the state between the read and the
        // write, the whole reconcile reruns on the fresh value.
        while (true) {
            val current = _state.value
            // Switching through moveTo means the vanished list's filter is still stored in
            // filters.
            val s = if (current.view is ListView.One && current.view.listId !in aliveIds) {
                moveTo(current, ListView.All)
            } else {
                current
            }
            val sheetGone = s.sheet != null && s.sheet.listId !in aliveIds
            val subtaskInput = s.subtaskInput?.takeIf { it.listId in aliveIds }
            val renamingCategory = s.renamingCategory?.takeIf { it.listId in aliveIds }
            val pendingCategoryDelete = s.pendingCategoryDelete?.takeIf { it.listId in aliveIds }
            val next = s.copy(
                lists = alive.map { ListSummary(it.id, names.getValue(it.id)) },
                noLists = alive.isEmpty(),
                calendarOpen = s.calendarOpen && alive.isNotEmpty(),
                sheet = if (sheetGone) null else s.sheet,
                addDefaults = if (sheetGone) null else s.addDefaults,
                editContext = if (sheetGone) null else s.editContext,
                subtaskInput = subtaskInput,
                renamingCategory = renamingCategory,
                pendingCategoryDelete = pendingCategoryDelete,
            )
            if (_state.compareAndSet(current, next)) break
        }
        reload()
    }

    fun selectView(view: ListView) {
        val alive = lists.value
        // A One view on a missing or deleted list is refused and the state is left as it was.
        if (view is ListView.One &&
            (alive.isEmpty() || alive.none { it.id == view.listId && !it.deleted })
        ) {
            return
        }
        while (true) {
            val current = _state.value
            if (_state.compareAndSet(current, moveTo(current, view))) break
        }
        reload()
    }

    /**
     * Remember the outgoing list's filter and restore the incoming view's (the default for All or
     * a list not seen before).
     */
    private fun moveTo(s: TasksState, view: ListView): TasksState {
        if (s.view is ListView.One) {
            // The outgoing list's filter is saved so that returning to it restores it.
            filters[s.view.listId] = s.filter
        }
        val filter = when (view) {
            ListView.All -> AllListsFilter
            is ListView.One -> filters[view.listId] ?: DefaultFilter
        }
        shownFilter = filter
        // pickedDay itself is not cleared here, so a picked day carries over to the new view.
        shownDay = s.pickedDay
        // list and allSections are nulled, so a failed first load of the new view is reported as
        // blocked rather than showing the old view's rows.
        return s.copy(
            view = view,
            list = null,
            allSections = null,
            filter = filter,
            calendarDays = emptyMap(),
            loadFailed = false,
            subtaskInput = null,
            renamingCategory = null,
            pendingCategoryDelete = null,
        )
    }

    /** Moves [TasksState.today] forward when the clock has moved on. */
    private fun refreshToday() {
        val today = clock()
        if (today != _state.value.today) {
            _state.value = _state.value.copy(today = today)
            // The calendar marks depend on today, so they are reloaded.
            loadCalendar()
        }
    }

    /** Called when the screen comes back; reloads if the date has changed meanwhile. */
    fun onForeground() {
        val today = clock()
        if (today != _state.value.today) {
            _state.value = _state.value.copy(today = today)
            reload()
        }
    }

    fun selectRange(range: DateRange) {
        val s = _state.value
        val filter = s.filter
        // Tapping the range that's already on switches back to Upcoming.
        val same = s.pickedDay == null && !filter.overdueOnly && filter.range == range
        _state.value = s.copy(
            filter = ListFilter(
                range = if (same) DateRange.UPCOMING else range,
                overdueOnly = false,
                mine = filter.mine
            ),
            pickedDay = null,
        )
        reload()
    }

    fun toggleOverdue() {
        val s = _state.value
        _state.value = s.copy(
            filter = s.filter.copy(overdueOnly = s.pickedDay != null || !s.filter.overdueOnly),
            pickedDay = null,
        )
        reload()
    }

    /**
     * Toggle the calendar overlay. Does nothing with no lists. On opening, today is refreshed and
     * the calendar shows the picked day's month, or today's.
     */
    fun toggleCalendar() {
        val s = _state.value
        if (s.noLists) return
        if (s.calendarOpen) closeCalendar() else {
            val today = clock()
            val moved = today != s.today
            if (moved) {
                _state.value = _state.value.copy(today = today)
            }
            _state.value = _state.value.copy(
                calendarOpen = true,
                calendarMonth = YearMonth.from(s.pickedDay ?: _state.value.today),
            )
            // A date change needs a full reload, and a successful reload loads the calendar
            // itself.
            if (moved) {
                reload()
            } else {
                loadCalendar()
            }
        }
    }

    /** Closes the calendar and drops marks. Idempotent. */
    fun closeCalendar() {
        // Cancelled so a load already in flight cannot bring back marks after closing.
        calendarJob?.cancel()
        _state.value = _state.value.copy(
            calendarOpen = false,
            calendarDays = emptyMap(),
        )
    }

    /** Paging only; the picked day is kept. */
    fun showMonth(month: YearMonth) {
        _state.value = _state.value.copy(calendarMonth = month)
        loadCalendar()
    }

    /** Pick a day → a one-day list; the calendar closes. */
    fun pickDay(day: LocalDate) {
        _state.value = _state.value.copy(calendarOpen = false, pickedDay = day)
        reload()
    }

    /** Drops the picked day. */
    fun clearDay() {
        if (_state.value.pickedDay == null) return
        _state.value = _state.value.copy(pickedDay = null)
        reload()
    }

    /** Back press — closes the calendar or clears the picked day first; false lets the system handle it. */
    fun onBack(): Boolean {
        val s = _state.value
        when {
            s.calendarOpen -> closeCalendar()
            s.pickedDay != null -> clearDay()
            else -> return false
        }
        return true
    }

    private fun loadCalendar() {
        // Only the latest calendar load may land; an earlier one is cancelled even mid-read.
        calendarJob?.cancel()
        calendarJob = viewModelScope.launch {
            val s = _state.value
            // Reads the state when the coroutine runs, not when it was launched. A closed calendar
            // loads nothing.
            if (!s.calendarOpen) return@launch
            val views = lists.value.filter { !it.deleted }.let { all ->
                when (val v = s.view) {
                    is ListView.One -> all.filter { it.id == v.listId }
                    ListView.All -> all
                }
            }
            try {
                val months = views.map {
                    it.tasks.calendar(
                        s.today.toString(),
                        s.calendarMonth.year,
                        s.calendarMonth.monthValue,
                        s.filter.mine,
                    )
                }
                // Only a single-list view takes its week start from that list; All passes none.
                val weekStartsOn = if (s.view is ListView.One) months.firstOrNull()?.weekStartsOn else null
                // Only apply the marks if the calendar still shows what they were loaded for.
                while (true) {
                    val current = _state.value
                    // The marks apply only if the calendar still shows the same view, month and
                    // mine filter they were read for. Otherwise the state is left unchanged.
                    val tracks = current.calendarOpen &&
                        current.view == s.view &&
                        current.calendarMonth == s.calendarMonth &&
                        current.filter.mine == s.filter.mine
                    val next = if (tracks) {
                        current.copy(
                            calendarDays = mergeMonths(months),
                            calendarWeekStart = weekStart(weekStartsOn.orEmpty(), Locale.getDefault()),
                        )
                    } else {
                        current
                    }
                    if (_state.compareAndSet(current, next)) break
                }
            } catch (_: CoreException) {
                // Leave the marks as they are.
            }
        }
    }

    /** Due date for a new task: the picked day, else the list's default. */
    internal suspend fun dueFor(tasks: Tasks, today: String): String =
        _state.value.pickedDay?.toString() ?: tasks.defaultDue(today)

    fun toggleMine() {
        val filter = _state.value.filter
        _state.value = _state.value.copy(filter = filter.copy(mine = !filter.mine))
        reload()
    }

    /** Toggle a group's expansion. Closing the group also closes its inline subtask input. */
    fun toggleGroup(listId: String, id: String) {
        val key = InList(listId, id)
        val s = _state.value.expanded
        val closing = s.contains(key)
        _state.value = _state.value.copy(
            expanded = if (closing) s - key else s + key,
            subtaskInput = if (closing && _state.value.subtaskInput == key) {
                null
            } else {
                _state.value.subtaskInput
            },
        )
    }

    /** Show the inline subtask input under a parent (implicitly expanding it). */
    fun openSubtaskInput(listId: String, groupId: String) {
        val key = InList(listId, groupId)
        _state.value = _state.value.copy(
            expanded = _state.value.expanded + key,
            subtaskInput = key,
        )
    }

    /** Close the inline subtask input — no-op if it wasn't this group's. */
    fun closeSubtaskInput(listId: String, groupId: String) {
        if (_state.value.subtaskInput == InList(
                listId,
                groupId
            )
        ) {
            _state.value = _state.value.copy(subtaskInput = null)
        }
    }

    /** Add a subtask under [groupId]. A blank title is a no-op. */
    suspend fun addSubtask(listId: String, groupId: String, title: String): Boolean {
        val clean = title.trim()
        if (clean.isEmpty()) return false
        // Runs in viewModelScope, so the write finishes even if the caller's scope is cancelled
        // while awaiting.
        return viewModelScope.async {
            write(listId, false) { addSubtaskAction(it, this@TasksViewModel, listId, groupId, clean) }
        }.await()
    }

    /** Complete or reopen a task, with undo; group rows are left alone. */
    fun toggleComplete(listId: String, id: String) {
        val row = findRow(listId, id)
        // Only rows in the currently shown sections are found, so a task that is not on screen
        // cannot be completed.
        if (row == null || row.group != null) return
        serialized(listId) {
            it.toggleComplete(listId, id, this)
        }
    }

    /** Inline due-date change. */
    fun changeDue(listId: String, id: String, due: String) {
        // removedLists holds the lists whose core reported removed() at the last load; edits to
        // them are refused.
        if (listId in _state.value.removedLists) return
        serialized(listId) {
            changeDueAction(it, this, id, due, listId)
        }
    }

    /** Inline assignee change. */
    fun changeAssignee(listId: String, id: String, memberId: String?) {
        if (listId in _state.value.removedLists) return
        serialized(listId) {
            changeAssigneeAction(it, this, id, memberId, listId)
        }
    }

    /** Info line for the screen. */
    fun showNotice(text: String) = raise(SnackbarMessage.Info(text))

    /** The list's members for the assignee picker; empty for an unknown list or on a core error. */
    suspend fun membersOf(listId: String): List<MemberInfo> {
        val tasks = tasksOf(listId) ?: return emptyList()

        return try {
            tasks.members()
        } catch (e: CancellationException) {
            throw e
        } catch (_: CoreException) {
            emptyList()
        }
    }

    /** Attachment metadata for the edit sheet; empty for an unknown list or on a core error. */
    suspend fun attachmentsOf(listId: String, taskId: String): List<AttachmentInfo> {
        val tasks = tasksOf(listId) ?: return emptyList()

        return try {
            tasks.task(taskId)?.attachments.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (_: CoreException) {
            emptyList()
        }
    }

    /** Remove an attachment from a task. */
    fun removeAttachment(listId: String, taskId: String, attachmentId: String) {
        if (listId in _state.value.removedLists) return
        serialized(listId) { it.removeAttachment(taskId, attachmentId) }
    }

    /** Called by the screen after it changed a task's attachments itself. */
    fun attachmentsChanged(listId: String) {
        sync?.localChange(listId)
        reload()
    }

    /**
     * Whether attaching is possible in this list: its sync must be configured and not paused.
     * Unknown lists and lists without sync can't attach; a failed check allows it.
     */
    internal suspend fun canAttach(listId: String): Boolean {
        // This local sync shadows the property of the same name.
        val sync = lists.value.find { it.id == listId }?.sync ?: return false
        return try {
            // A CancellationException is rethrown before the broad Exception catch below, so
            // cancelling the caller is not turned into true.
            sync.syncInfo().configured && !sync.syncPaused()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            true
        }
    }

    /** Delete a row with undo. */
    fun delete(listId: String, id: String) {
        val row = findRow(listId, id) ?: return
        // An open subtask input under this row is closed before the row goes.
        closeSubtaskInput(listId, id)
        deleteTask(listId, id, row.group != null)
    }

    /** [isGroup] picks the snackbar text. */
    private fun deleteTask(listId: String, id: String, isGroup: Boolean) {
        val message = if (isGroup) "Group deleted" else "Task deleted"
        serialized(listId) {
            it.delete(id)
            // Raised inside the locked block, after delete returned, so a failed delete never
            // offers an undo.
            raise(SnackbarMessage.Undoable(message, UndoAction.Restore(listId, id)))
        }
    }

    /**
     * Apply the inverse of an undoable change while its snackbar is still showing. An assignee
     * that was changed again meanwhile, or can't be restored, gets an info snackbar instead.
     */
    fun undo(message: SnackbarMessage.Undoable) {
        // Only the undo whose snackbar is still showing may run; a dismissed or replaced one is
        // ignored.
        if (_state.value.snackbar != message) return
        val action = message.inverse
        serialized(action.listId) {
            // Checked again under the list lock: another write may have replaced the snackbar
            // while this one waited, and then this undo no longer applies.
            if (_state.value.snackbar != message) return@serialized
            val error: String? = when (action) {
                is UndoAction.Restore -> {
                    it.restore(action.id)
                    null
                }
                is UndoAction.Reopen -> {
                    it.reopen(action.id)
                    null
                }
                is UndoAction.Complete -> {
                    it.complete(action.id, _state.value.today.toString())
                    null
                }
                is UndoAction.RestoreCategory -> {
                    it.restoreCategory(action.id)
                    null
                }
                is UndoAction.SetDue -> {
                    it.setTaskDue(action.id, action.previous)
                    null
                }
                is UndoAction.SetAssignee -> try {
                    // False means the assignee no longer equals the expected value, so it was
                    // changed elsewhere after the original change.
                    if (it.restoreTaskAssignee(
                            action.id,
                            action.expected.orEmpty(),
                            action.previous
                        )
                    ) {
                        null
                    } else {
                        "Changed on another device."
                    }
                } catch (_: CoreException.NotAllowed) {
                    "Couldn't undo."
                } catch (_: CoreException.NotFound) {
                    "Couldn't undo."
                }
            }
            error?.let { raise(SnackbarMessage.Info(it)) }
            // A raised error has already replaced the snackbar, so this clears the undo snackbar
            // only when the undo succeeded quietly.
            if (_state.value.snackbar == message) _state.value = _state.value.copy(snackbar = null)
        }
    }

    /** Open the add sheet in [listId] (a category id drops the task there; null leaves it unfiled). */
    fun openAdd(listId: String, categoryId: String?) {
        if (listId in _state.value.removedLists) return
        // Refreshed first so the default due date is based on the current day.
        refreshToday()
        val tasks = tasksOf(listId) ?: return
        viewModelScope.launch { openAddSheet(tasks, listId, categoryId) }
    }

    fun closeSheet() {
        _state.value = _state.value.copy(
            sheet = null,
            addDefaults = null,
            editContext = null,
        )
    }

    /** Open a row in the screen's edit sheet. */
    fun openEdit(listId: String, id: String) {
        if (listId in _state.value.removedLists) return
        refreshToday()
        val tasks = tasksOf(listId) ?: return
        viewModelScope.launch {
            openEditSheet(tasks, id, listId)
            // Checked again after the suspending read, since a reload may have marked the list
            // removed meanwhile.
            if (listId in _state.value.removedLists) closeSheet()
        }
    }

    /**
     * Save an edit. The edit sheet closes unless the save reported `false`; returns true only if
     * the edit was saved. A blank title is refused.
     */
    suspend fun save(
        listId: String,
        id: String,
        edit: TaskEdit,
        assignee: AssigneePick? = null,
    ): Boolean {
        val clean = edit.copy(title = edit.title.trim())
        if (clean.title.isEmpty()) return false
        return viewModelScope.async {
            // A null result means a core error or an unknown list. The sheet still closes for that
            // case because only an explicit false keeps it open, but the call reports not saved.
            val saved = write<Boolean?>(listId, null) { it.saveTaskAndAssignee(id, clean, assignee) }
            if (saved != false && _state.value.sheet == OpenSheet.Edit(listId, id)) closeSheet()
            saved == true
        }.await()
    }

    /** Delete the open task from its edit sheet (group-aware undo, like swipe-delete). */
    fun deleteFromSheet(listId: String, id: String) {
        // Any subtasks make the snackbar say "Group deleted".
        val hasSubtasks = (_state.value.editContext?.detail?.subtaskCount ?: 0u) > 0u

        closeSheet()
        deleteTask(listId, id, hasSubtasks)
    }

    /**
     * Save pending changes to the open task, then open the inline subtask input under it. An
     * unchanged task skips the save.
     */
    fun startSubtask(listId: String, id: String, edit: TaskEdit, assignee: AssigneePick? = null) {
        val detail = _state.value.editContext?.detail
        // Subtasks can't have subtasks of their own.
        if (detail?.parentId != null) return
        // Any due or assignee passed counts as a change. Title is compared after trimming, the
        // same way save trims it.
        val changed = detail == null || edit.due != null || assignee != null || edit.title.trim() != detail.title ||
            edit.categoryId != detail.categoryId
        viewModelScope.launch {
            // A refused or failed save leaves the sheet open and opens no subtask input.
            if (changed && !save(listId, id, edit, assignee)) return@launch
            closeSheet()
            openSubtaskInput(listId, id)
        }
    }

    /** Open the sheet in category-create mode for [listId]. */
    fun openNewCategory(listId: String) {
        _state.value = _state.value.copy(
            sheet = OpenSheet.NewCategory(listId),
            addDefaults = null,
            editContext = null,
            subtaskInput = null,
            renamingCategory = null,
        )
    }

    // Single-flight flag: a rapid double tap would otherwise add the category twice.
    private var addingCategory = false

    /** Create a category; a blank name or an add already in flight is a no-op. */
    suspend fun addCategory(listId: String, name: String): Boolean {
        val clean = name.trim()
        if (clean.isEmpty() || addingCategory) return false
        // Set before the async starts, so a second call arriving during the write sees it. The
        // finally resets it even on failure or cancellation.
        addingCategory = true
        return viewModelScope.async {
            try {
                write(listId, false) { AddCategoryAction(clean, this@TasksViewModel, listId)(it) }
            } finally {
                addingCategory = false
            }
        }.await()
    }

    /** Start an inline rename of a category. */
    fun startRename(listId: String, id: String) {
        _state.value = _state.value.copy(renamingCategory = InList(listId, id))
    }

    /** Leave inline rename for a category without saving. */
    fun cancelRename(listId: String, id: String) {
        if (_state.value.renamingCategory == InList(listId, id)) {
            _state.value = _state.value.copy(renamingCategory = null)
        }
    }

    /** Apply an inline category rename on commit; blank or unchanged names are skipped. */
    fun renameCategory(listId: String, id: String, name: String) {
        val name = name.trim()
        // Null when the category isn't shown; a null current never equals a non-empty name, so the
        // rename then still goes ahead.
        val current = _state
            .value
            .shown(listId)
            ?.sections
            ?.firstOrNull { it.category.id == id }
            ?.category
            ?.name
        // The inline rename closes even when the name is blank or unchanged.
        cancelRename(listId, id)
        if (name.isEmpty()) return
        if (name == current) return
        serialized(listId) { it.renameCategoryIfValid(id, name) }
    }

    /** Delete a category — an empty one now, a populated one after a confirm step. */
    fun requestDeleteCategory(listId: String, id: String) {
        // The count is read under the list lock, so it sees every write queued before it.
        serialized(listId) { it.requestDeleteCategory(this, id, listId) }
    }

    /** Second leg of the confirm step; ignored unless it matches the pending delete. */
    fun confirmDeleteCategory(listId: String, id: String) {
        val pending = _state.value.pendingCategoryDelete
        if (pending == null || pending.listId != listId || pending.id != id) return
        _state.value = _state.value.copy(pendingCategoryDelete = null)
        serialized(listId) { confirmDeleteCategoryAction(it, this, id, listId) }
    }

    fun cancelDeleteCategory() {
        _state.value = _state.value.copy(pendingCategoryDelete = null)
    }

    /** Re-read the task behind the open edit sheet; the sheet closes if the task is gone. */
    private suspend fun refreshEditedTask(sheet: OpenSheet.Edit) {
        val context = _state.value.editContext ?: return
        if (_state.value.sheet != sheet) return
        val detail = try {
            tasksOf(sheet.listId)?.task(sheet.id)
        } catch (_: CoreException) {
            return
        }
        if (detail == null) {
            closeSheet()
            return
        }
        _state.value = _state.value.copy(editContext = context.copy(detail = detail))
    }

    /** Add a task. A blank title is a no-op. */
    suspend fun add(
        listId: String,
        title: String,
        categoryId: String?,
        due: String?,
        assigneeId: String? = null,
    ): Boolean {
        val clean = title.trim()
        if (clean.isEmpty()) return false
        return viewModelScope.async {
            write(listId, false) { AddTaskAction(clean, categoryId, due, this@TasksViewModel, assigneeId)(it) }
        }.await()
    }

    /**
     * Creates a list named [name] and shows it. Returns the new list's id, or null when the list
     * could not be made; the reason is then shown in the snackbar.
     */
    suspend fun createList(context: Context, name: String): String? {
        val made = ListsHolder.create(context, name.trim()).getOrElse { e ->
            if (e is CancellationException) throw e
            raise(
                SnackbarMessage.Error(
                    when (e) {
                        is CoreException.InvalidName -> "Use a name of 1 to 80 characters."
                        is AccountBeingDeletedException -> "Your account is being deleted."
                        else -> "Couldn't create the list."
                    },
                ),
            )
            return null
        }
        // The holder's lists flow brings the new list into the state; the view moves once it is
        // there, since selectView refuses a list it doesn't know.
        lists.first { all -> all.any { it.id == made.id } }
        selectView(ListView.One(made.id))
        return made.id
    }

    /** Reloads the shown lists, for example after lists were joined or changed elsewhere. */
    fun refreshLists() = reload()

    /** A vault reconcile finished: local changes go to [hub] from now on, and the lists reload. */
    fun reconciled(hub: LocalChangeSink) {
        sync = hub
        reload()
    }

    /** A line about an attachment of [taskId] arrived from the transfers; it is shown as a notice. */
    fun offerArrived(taskId: String, line: String) {
        if (line.isNotBlank()) raise(SnackbarMessage.Info(line))
    }

    fun dismissSnackbar(message: SnackbarMessage) {
        // Only this message is cleared, so a newer snackbar stays.
        if (_state.value.snackbar == message) _state.value = _state.value.copy(snackbar = null)
    }

    fun notify(text: String) = raise(SnackbarMessage.Info(text))

    /** A pairing request from another device, shown in the snackbar. */
    fun notifyPairRequest(text: String) = raise(SnackbarMessage.PairRequest(text))

    /** Show [message] in the snackbar. */
    internal fun raise(message: SnackbarMessage) {
        _state.value = _state.value.copy(snackbar = message)
    }

    private fun findRow(listId: String, id: String): Row? {
        val sections = _state.value.shown(listId)?.sections ?: return null
        for (section in sections) {
            val row = section.rows.firstOrNull { it.id == id }
            if (row != null) return row
        }
        return null
    }

    private fun tasksOf(listId: String): Tasks? = lists.value.firstOrNull { it.id == listId }?.tasks

    /** Runs [touch] through [write] without waiting for it. */
    private fun serialized(listId: String, touch: suspend (Tasks) -> Unit) {
        // The caller gets no result; a failure shows up only as write's error snackbar.
        viewModelScope.launch { write(listId, Unit, touch) }
    }

    // One lock per list, so writes to a list run one at a time.
    private val writeLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * Run [touch] on the list's core under its lock, then tell [sync] and reload. A core error
     * shows an error snackbar and returns [onFailure]; an unknown list returns it at once.
     */
    private suspend fun <T> write(listId: String, onFailure: T, touch: suspend (Tasks) -> T): T {
        // An unknown list returns without taking a lock.
        val tasks = tasksOf(listId) ?: return onFailure
        // `computeIfAbsent` is atomic per ConcurrentHashMap's contract — concurrent callers on
        // the same key share one mutex.
        val mutex = writeLocks.computeIfAbsent(listId) { Mutex() }
        // The mutex is not reentrant, so a touch block must never call write for the same list, or
        // it waits on itself forever. The lock stays held only until reload launches; the load
        // runs later, outside the lock.
        mutex.lock()
        try {
            // Run under the lock so a touch block that reads today sees the current date.
            refreshToday()
            val result = try {
                val value = touch(tasks)
                // Sync hears only about changes that succeeded.
                sync?.localChange(listId)
                value
            } catch (_: CoreException) {
                raise(
                    SnackbarMessage.Error("Couldn't save changes"),
                )
                onFailure
            }
            // Reloaded after a failure as well, so the screen shows what the core actually holds.
            reload()
            return result
        } finally {
            // The lock is always released, including on cancellation.
            mutex.unlock()
        }
    }

    /**
     * Reload the shown list or lists. With Overdue on but nothing overdue, the chip is cleared and
     * the load runs again (at most two passes). On a core error the last loaded filter and day come
     * back, or the screen is marked blocked if nothing was loaded yet.
     */
    fun reload() {
        // Only the latest load may apply; an earlier one is cancelled.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            refreshToday()
            // At most two passes. Pass one may find Overdue on with nothing overdue, clear the
            // chip and skip to pass two. Pass two runs with overdueOnly false, so it always
            // reaches the end. Example: Overdue on and 0 overdue across three lists gives a
            // cleared chip and one plain reload.
            repeat(2) {
                val filters = _state.value
                val today = filters.today.toString()
                val live = lists.value.filter { !it.deleted }

                val marks = HashSet<String>()
                val sections: List<ListSection>?
                val lone: TaskList?
                try {
                    when (val view = filters.view) {
                        is ListView.One -> {
                            val target = live.find { it.id == view.listId }
                            // The list vanished mid-flight; onLists moves the view to All.
                            if (target == null) return@launch
                            lone = target.tasks.list(today, coreFilter(filters))
                            if (target.tasks.removed()) marks.add(view.listId)
                            sections = null
                        }
                        ListView.All -> {
                            // Names are built from every list, deleted ones included, the same way
                            // onLists does.
                            val names = displayNames(lists.value, others.value.mapValues { it.value.filterNotNull() })
                            sections = live.map {
                                ListSection(it.id, names.getValue(it.id), it.tasks.list(today, coreFilter(filters)))
                            }
                            for (open in live) {
                                if (open.tasks.removed()) marks.add(open.id)
                            }
                            lone = null
                        }
                    }
                } catch (_: CoreException) {
                    // Compare-and-set retry, so a concurrent state change is never overwritten.
                    // This only touches the screen if the failed load was still for the current
                    // view.
                    while (true) {
                        val current = _state.value
                        val next = if (current.view == filters.view) {
                            // Nothing loaded yet for this view, because moveTo nulls both, so
                            // there is no last good state to fall back to.
                            if (current.list == null && current.allSections == null) {
                                current.copy(loadFailed = true)
                            } else {
                                // The previous list or sections stay on screen, and the chips go
                                // back to the filter and day they were loaded with.
                                current.copy(filter = shownFilter, pickedDay = shownDay)
                            }
                        } else {
                            current
                        }
                        if (_state.compareAndSet(current, next)) break
                    }
                    // The calendar reloads with the restored filter and day.
                    loadCalendar()
                    return@launch
                }
                // A view switch during the reads owns the screen now.
                if (_state.value.view != filters.view) return@launch

                val overdue = if (lone != null) {
                    lone.overdueCount
                } else {
                    sections.orEmpty().sumOf { it.list.overdueCount }
                }
                // The overdue count comes from the filtered load, so it was read with the Overdue
                // filter on.
                if (filters.filter.overdueOnly && overdue == 0u) {
                    _state.value = _state.value.copy(filter = filters.filter.copy(overdueOnly = false))
                    return@repeat
                }

                // Recorded only after a successful load; these are what a later failed load
                // restores.
                shownFilter = filters.filter
                shownDay = filters.pickedDay
                loadCalendar()

                // Built from the current state rather than the snapshot, so a snackbar or sheet
                // set during the reads is kept.
                val next = _state.value.copy(
                    list = lone,
                    loadFailed = false,
                    allSections = sections,
                    removedLists = marks,
                )
                // Panels anchored to a group or category that is no longer shown are dropped.
                val subtaskInput = next.subtaskInput
                // The input is dropped when its group row no longer appears in that list's shown
                // sections.
                val dropInput = subtaskInput != null &&
                    next.shown(subtaskInput.listId)?.sections.orEmpty()
                        .none { section -> section.rows.any { row -> row.id == subtaskInput.id } }
                val renamingCategory = next.renamingCategory
                val dropRename = renamingCategory != null &&
                    next.shown(renamingCategory.listId)?.sections.orEmpty()
                        .none { it.category.id == renamingCategory.id }
                _state.value = next.copy(
                    subtaskInput = if (dropInput) null else subtaskInput,
                    renamingCategory = if (dropRename) null else renamingCategory,
                )
                val edit = _state.value.sheet as? OpenSheet.Edit
                // Suspends, so the edit sheet is refreshed only after the new rows are in the
                // state.
                if (edit != null) refreshEditedTask(edit)
                return@launch
            }
        }
    }

    /** Creates [TasksViewModel] with the given inputs. */
    class Factory(
        private val lists: StateFlow<List<OpenList>>,
        private val clock: () -> LocalDate = { LocalDate.now() },
        private val view: ListView? = null,
        private val others: StateFlow<Map<String, List<String?>>> = MutableStateFlow(emptyMap()),
    ) : ViewModelProvider.Factory {
        // Always builds a TasksViewModel, whatever modelClass asks for.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TasksViewModel(
            lists,
            clock,
            view,
            others,
        )
            as T
    }
}

/**
 * Equal in value to DefaultFilter, and since ListFilter is compared by value, the two cannot be
 * told apart.
 */
private val AllListsFilter: ListFilter = ListFilter(
    DateRange.UPCOMING,
    false,
    false,
    null
)

private val DefaultFilter: ListFilter = ListFilter(
    DateRange.UPCOMING,
    false,
    false,
    null
)
