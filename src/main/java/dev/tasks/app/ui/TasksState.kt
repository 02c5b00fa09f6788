package dev.tasks.app.ui

import dev.tasks.app.ui.calendar.DayMarks
import dev.tasks.app.ui.calendar.weekStart
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import uniffi.tasks_core.ListFilter
import uniffi.tasks_core.TaskList

/**
 * What the tasks list screen renders. Pure data with no Android types.
 */
data class TasksState(
    /** "Today" as the list screen sees it. */
    val today: LocalDate,
    /** The single loaded list, if any. [ListFilter] composes on top. */
    val list: TaskList?,
    val filter: ListFilter,
    val expanded: Set<InList>,
    /** A load failed. */
    val loadFailed: Boolean = false,
    /** At most one message in flight. */
    val snackbar: SnackbarMessage? = null,
    val sheet: OpenSheet? = null,
    /** The scope the open add sheet creates into. */
    val addDefaults: AddDefaults? = null,
    /** What the open edit sheet is editing. */
    val editContext: EditContext? = null,
    /** Subtask input open under this task, if any. */
    val subtaskInput: InList? = null,
    /** The category whose name is being edited inline. */
    val renamingCategory: InList? = null,
    /** A category awaiting its delete confirmation. */
    val pendingCategoryDelete: CategoryDelete? = null,
    /** Which list is shown. Starts as All. */
    val view: ListView = ListView.All,
    /** Every list the account has. */
    val lists: List<ListSummary> = emptyList(),
    /** Every loaded list's section; null until loaded. */
    val allSections: List<ListSection>? = null,
    /** A complete load reported nothing. */
    val noLists: Boolean = false,
    /** Ids of removed lists. A removed list stays in [lists] but is left out of
     *  [addableLists]. */
    val removedLists: Set<String> = emptySet(),
    /** Whether the calendar is shown. */
    val calendarOpen: Boolean = false,
    /** The month on screen. */
    val calendarMonth: YearMonth = YearMonth.now(),
    /** Marks for each date in the month being viewed. */
    val calendarDays: Map<LocalDate, DayMarks> = emptyMap(),
    /** The first day of the calendar's week. */
    val calendarWeekStart: DayOfWeek = weekStart("", Locale.getDefault()),
    /** The picked day, if any. Null is the grid alone. */
    val pickedDay: LocalDate? = null,
) {
    /** True when the one list being viewed has been removed.
     *  All never looks removed. */
    val removed: Boolean get() = (view as? ListView.One)?.listId?.let { it in removedLists } == true

    /** The lists not removed. */
    val addableLists: List<ListSummary> get() = lists.filter { it.id !in removedLists }

    /** The loaded list for [listId], or null when it isn't loaded or not in view. */
    fun shown(listId: String): TaskList? = when (view) {
        is ListView.One -> list.takeIf { view.listId == listId }
        // In All view the single [list] is never consulted; the answer comes only from
        // [allSections]. It is null while [allSections] is still null or when no section carries
        // this id, and if several sections share an id the first in order wins.
        ListView.All -> allSections?.find { it.listId == listId }?.list
    }
}
