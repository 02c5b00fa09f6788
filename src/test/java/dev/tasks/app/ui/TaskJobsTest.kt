/*
 * Runs TasksViewModel's task-list jobs against real lists opened by ListsHolder: switching lists,
 * filters, the calendar, add and edit, undo, repeats, the change of day, group delete, categories
 * and removed lists. Before each test the files directory is emptied, AppBed is restarted and a
 * fresh "Home" list is selected. Jobs go through AppBed's act and call helpers, and results are
 * read back from the model's state. Some checks read the list's tasks store directly to see what
 * was actually stored.
 */
package dev.tasks.app.ui

import dev.tasks.app.data.AppBed
import dev.tasks.app.data.AppBed.act
import dev.tasks.app.data.AppBed.call
import dev.tasks.app.data.AppBed.row
import dev.tasks.app.data.AppBed.rows
import dev.tasks.app.data.AppBed.settle
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.RustTasks
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.tasks_core.DateRange
import uniffi.tasks_core.Progress
import uniffi.tasks_core.Repeat
import uniffi.tasks_core.TaskEdit

/** The task-list jobs, each through TasksViewModel over the lists ListsHolder opened. */
@RunWith(RobolectricTestRunner::class)
class TaskJobsTest {
    /**
     * Both are replaced in openHome before each test, so no test sees another test's model or
     * list.
     */
    private lateinit var model: TasksViewModel
    private lateinit var home: OpenList
    /**
     * Due offsets are computed from this fixed start day. theNextDay moves AppBed.clock but leaves
     * this value unchanged.
     */
    private val today = AppBed.today

    /**
     * ISO date string of today plus an offset; for example day(-1) is yesterday. This is the form
     * the model and the store take for due dates.
     */
    private fun day(plus: Long) = today.plusDays(plus).toString()

    /**
     * Titles in display order, so the assertions that use it also check ordering.
     */
    private fun titles() = model.rows().map { it.title }

    /** Adds a task through the model and returns its id. */
    private fun add(title: String, due: String? = null, category: String? = null, list: OpenList = home): String {
        // The job must return true. The new id is then looked up in an UPCOMING listing with both
        // flags off, taking the first row with this title.
        assertTrue(model.call { add(list.id, title, category, due) })
        return runBlocking { list.tasks.list(today.toString(), uniffi.tasks_core.ListFilter(DateRange.UPCOMING, false, false)) }
            .sections.flatMap { it.rows }.first { it.title == title }.id
    }

    private val snackbar get() = model.state.value.snackbar

    @Before
    fun openHome() {
        // Removes the lists earlier tests left on disk, so restart opens none of them.
        AppBed.context.filesDir.deleteRecursively()
        AppBed.restart()
        model = AppBed.start()
        home = AppBed.newList("Home")
        // Each test starts on Home's own view rather than on All.
        model.act { selectView(ListView.One(home.id)) }
    }

    /** A list shows its own tasks, All shows every live list; a deleted list cannot be picked. */
    @Test
    fun switchListsAndAll() {
        val work = AppBed.newList("Work")
        add("Milk")
        add("Report", list = work)
        assertEquals(listOf("Milk"), titles())
        model.act { selectView(ListView.One(work.id)) }
        assertEquals(listOf("Report"), titles())
        model.act { selectView(ListView.All) }
        assertEquals(
            mapOf("Home" to listOf("Milk"), "Work" to listOf("Report")),
            model.state.value.allSections!!.associate { s -> s.listName to s.list.sections.flatMap { it.rows }.map { it.title } },
        )
        // Deletes Work through ListsHolder's handle, not through the model. Selecting it
        // afterwards falls back to All, and only Home is left to pick.
        runBlocking { ListsHolder.lists.value.first { it.id == work.id }.lists.delete() }
        model.act { selectView(ListView.One(work.id)) }
        assertEquals(ListView.All, model.state.value.view)
        assertEquals(listOf("Home"), model.state.value.lists.map { it.displayName })

        // Two lists of one name are told apart.
        val twin = AppBed.newList("Home")
        // An empty act lets the model take up the new list before the names are read.
        model.act { }
        val names = model.state.value.lists.associate { it.id to it.displayName }
        assertEquals(setOf(home.id, twin.id), names.keys)
        // The two names must differ, and both must start with the shared name followed by " · ".
        assertTrue(names.toString(), names.values.distinct().size == 2 && names.values.all { it.startsWith("Home · ") })
    }

    /** The range chips, Mine and Overdue narrow the rows; Overdue clears itself when nothing is late. */
    @Test
    fun filtersByRangeMineAndOverdue() {
        // Due dates sit on each side of the range limits: today, within a week, within a month,
        // beyond a month, and undated. "late" is yesterday.
        add("today", day(0)); add("in 5", day(5)); add("in 20", day(20)); add("in 40", day(40)); add("undated")
        val late = add("late", day(-1))
        model.act { selectRange(DateRange.TODAY) }
        // Overdue rows are listed first and are kept in every range.
        assertEquals(listOf("late", "today"), titles())
        model.act { selectRange(DateRange.WEEK) }
        assertEquals(listOf("late", "today", "in 5"), titles())
        model.act { selectRange(DateRange.MONTH) }
        assertEquals(listOf("late", "today", "in 5", "in 20"), titles())
        // Picking the active range again turns it off and goes back to UPCOMING, which includes
        // far and undated tasks.
        model.act { selectRange(DateRange.MONTH) }
        assertEquals(DateRange.UPCOMING, model.state.value.filter.range)
        assertEquals(listOf("late", "today", "in 5", "in 20", "in 40", "undated"), titles())

        val me = model.call { membersOf(home.id) }.single { it.isYou }
        // Only "in 5" is assigned to this device's member, so Mine leaves one row.
        model.act { changeAssignee(home.id, model.row("in 5").id, me.memberId) }
        model.act { toggleMine() }
        assertEquals(listOf("in 5"), titles())
        model.act { toggleCalendar() }
        // With Mine on, the calendar marks only that task's day.
        assertEquals(listOf(today.plusDays(5)), model.state.value.calendarDays.keys.toList())
        model.act { toggleCalendar() }
        model.act { toggleMine() }

        // overdueCount is unsigned, hence 1u; it counts only "late".
        assertEquals(1u, model.state.value.list!!.overdueCount)
        model.act { toggleOverdue() }
        assertEquals(listOf("late"), titles())
        // Completing the only late task leaves nothing overdue, and the model turns the Overdue
        // filter off by itself.
        model.act { toggleComplete(home.id, late) }
        assertFalse(model.state.value.filter.overdueOnly)
    }

    /** The calendar marks: due days are marked (repeats on each occurrence), a picked day lists that day. */
    @Test
    fun calendarMarksAndPickedDay() {
        add("late", day(-2)); add("soon", day(3))
        val weekly = add("bins", day(1))
        // The edit passes a null due and sets WEEKLY; the marks below show that the due stays at
        // day(1).
        assertTrue(model.call { save(home.id, weekly, TaskEdit("bins", null, "", null, Repeat.WEEKLY)) })
        model.act { toggleCalendar() }
        val marks = model.state.value.calendarDays
        // Only the past one-off day is overdue. The weekly task is marked on each occurrence,
        // day(1), day(8) and day(15), next to the one-off days.
        assertEquals(
            mapOf(day(-2) to true, day(1) to false, day(3) to false, day(8) to false, day(15) to false),
            marks.entries.associate { it.key.toString() to it.value.overdue },
        )
        // A later month holds only the weekly repeats: four days, seven apart.
        model.act { showMonth(java.time.YearMonth.of(2027, 1)) }
        assertEquals(listOf(7, 14, 21, 28), model.state.value.calendarDays.keys.map { it.dayOfMonth }.sorted())

        // Picking a day closes the calendar and narrows the rows to that day. Add then takes that
        // day as its default due.
        model.act { pickDay(today.plusDays(3)) }
        assertFalse(model.state.value.calendarOpen)
        assertEquals(listOf("soon"), titles())
        model.act { openAdd(home.id, null) }
        assertEquals(day(3), model.state.value.addDefaults!!.due)
        model.closeSheet()
        // Back clears the picked day and returns true because it handled the press; after
        // settling, all three tasks are listed again.
        assertTrue(model.onBack())
        model.settle()
        assertEquals(3, titles().size)
    }

    /** Add with defaults, category and assignee; subtasks make a group; the edit sheet saves its fields. */
    @Test
    fun addSubtasksAndEdit() {
        val garden = runBlocking { home.tasks.addCategory("Garden") }
        // Opening Add from a category preselects that category and defaults the due to today.
        model.act { openAdd(home.id, garden) }
        assertEquals(OpenSheet.Add(home.id, garden), model.state.value.sheet)
        assertEquals(today.toString(), model.state.value.addDefaults!!.due)
        val me = model.state.value.addDefaults!!.members.single { it.isYou }
        // The title is trimmed, so the row is found as "Mow".
        assertTrue(model.call { add(home.id, "  Mow  ", garden, day(2), me.memberId) })
        // Blank titles and a 501-character title are refused, and the job returns false.
        assertFalse(model.call { add(home.id, "   ", garden, null) })
        assertFalse(model.call { add(home.id, "x".repeat(501), garden, null) })
        val mow = model.row("Mow")
        assertEquals(day(2), mow.due)
        assertEquals(me.memberId, mow.assignee!!.memberId)

        assertTrue(model.call { addSubtask(home.id, mow.id, "Front") })
        assertTrue(model.call { addSubtask(home.id, mow.id, "Back") })
        val rows = model.rows()
        // Subtasks follow their parent and are flagged; the parent's group progress counts
        // completed over total, here 0 of 2.
        assertEquals(listOf("Mow" to false, "Front" to true, "Back" to true), rows.map { it.title to it.subtask })
        assertEquals(Progress(0u, 2u), rows[0].group)
        model.openSubtaskInput(home.id, mow.id)
        // Opening the subtask input expands the group. Toggling the group collapses it, and the
        // test expects that to close the input as well.
        model.toggleGroup(home.id, mow.id)
        assertEquals(emptySet<InList>() to null, model.state.value.expanded to model.state.value.subtaskInput)
        model.act { toggleComplete(home.id, rows[1].id) }
        assertEquals(Progress(1u, 2u), model.row("Mow").group)

        val milk = add("Milk")
        model.act { openEdit(home.id, milk) }
        assertEquals("Milk", model.state.value.editContext!!.detail.title)
        // A blank title is refused. A valid edit stores every field and closes the sheet.
        assertFalse(model.call { save(home.id, milk, TaskEdit(" ", null, garden, null, null)) })
        assertTrue(model.call { save(home.id, milk, TaskEdit("Oat milk", day(4), garden, "2 litres", Repeat.MONTHLY)) })
        assertNull(model.state.value.sheet)
        val detail = runBlocking { home.tasks.task(milk) }!!
        assertEquals(listOf("Oat milk", day(4), garden, "2 litres", Repeat.MONTHLY),
            listOf(detail.title, detail.due, detail.categoryId, detail.note, detail.repeat))
    }

    /** Due, assignee and completion changes each offer an undo that puts back what was there. */
    @Test
    fun dueAssigneeCompleteAndTheirUndo() {
        val id = add("Call Ana", day(1))
        // Each change puts an Undoable snackbar in state; passing that snackbar to undo restores
        // the earlier value.
        model.act { changeDue(home.id, id, day(9)) }
        assertEquals(day(9), model.row("Call Ana").due)
        model.act { undo(snackbar as SnackbarMessage.Undoable) }
        assertEquals(day(1), model.row("Call Ana").due)

        val me = model.call { membersOf(home.id) }.single { it.isYou }
        model.act { changeAssignee(home.id, id, me.memberId) }
        assertEquals("Assigned to you", snackbar!!.text)
        model.act { undo(snackbar as SnackbarMessage.Undoable) }
        assertNull(model.row("Call Ana").assignee)
        model.act { changeAssignee(home.id, id, me.memberId) }
        val assigned = snackbar as SnackbarMessage.Undoable
        // Clears the assignee in the store behind the model. The undo then finds the task no
        // longer as it left it and reports "Changed on another device." instead of restoring.
        runBlocking { home.tasks.setTaskAssignee(id, null) }
        model.act { undo(assigned) }
        assertEquals("Changed on another device.", snackbar!!.text)

        model.act { toggleComplete(home.id, id) }
        assertTrue(model.row("Call Ana").completed)
        assertEquals("Task completed", snackbar!!.text)
        // Reopening is itself undoable, so undoing it completes the task again.
        model.act { toggleComplete(home.id, id) }
        assertFalse(model.row("Call Ana").completed)
        model.act { undo(snackbar as SnackbarMessage.Undoable) }
        assertTrue(model.row("Call Ana").completed)

        // Completing a repeating task rolls it to the next occurrence; undo rolls it back.
        val bins = add("Bins", day(-3))
        assertTrue(model.call { save(home.id, bins, TaskEdit("Bins", null, "", null, Repeat.WEEKLY)) })
        assertTrue(model.row("Bins").repeating)
        model.act { toggleComplete(home.id, bins) }
        val rolled = model.row("Bins")
        assertEquals(listOf(day(4), false, true), listOf(rolled.due, rolled.completed, rolled.preview))
        model.act { undo(snackbar as SnackbarMessage.Undoable) }
        assertEquals(day(-3), model.row("Bins").due)
    }

    /** Repeats roll past today from their due date, keep the month's end, and start from today when undated. */
    @Test
    fun repeatRollOver() {
        val ids = listOf(
            add("rent", "2026-10-31") to Repeat.MONTHLY, add("birthday", "2024-02-29") to Repeat.YEARLY,
            add("plants", null) to Repeat.DAILY, add("bins", day(0)) to Repeat.WEEKLY,
        )
        // Each task gets its repeat and is then completed on today directly in the store.
        for ((id, repeat) in ids) {
            val title = runBlocking { home.tasks.task(id) }!!.title
            assertTrue(model.call { save(home.id, id, TaskEdit(title, null, "", null, repeat)) })
            runBlocking { home.tasks.complete(id, today.toString()) }
        }
        val due = { id: String -> runBlocking { home.tasks.task(id) }!!.due }
        // Rent steps a month at a time from its due date until it passes today, keeping the 31st.
        // The leap-day birthday lands on the 28th in a year without a 29th. Undated plants start
        // from today, giving day(1). Bins due today gives day(7).
        assertEquals(listOf("2026-12-31", "2027-02-28", day(1), day(7)), ids.map { due(it.first) })

        val rent = ids[0].first
        // Each completion moves rent to the first month end after the completion day. The second
        // completion lands on the shorter month's last day.
        runBlocking { home.tasks.complete(rent, "2027-01-05"); home.tasks.complete(rent, "2027-02-05") }
        assertEquals("2027-02-28", due(rent))
        // The other tasks are deleted so that the next month's calendar shows only rent; its
        // occurrence there is on the 31st, not the 28th.
        runBlocking { ids.drop(2).forEach { home.tasks.delete(it.first) } }
        assertEquals(
            listOf("2027-03-31"),
            runBlocking { home.tasks.calendar(today.toString(), 2027, 3, false) }.days.map { it.date },
        )
        // Completing rent from the shorter month's end still lands on the 31st, so the month-end
        // anchor survives.
        runBlocking { home.tasks.complete(rent, "2027-03-01") }
        assertEquals("2027-03-31", due(rent))
    }

    /** On the next day a task completed today is gone from the list and an open one due today is overdue. */
    @Test
    fun theNextDay() {
        val done = add("done", day(0))
        add("open", day(0))
        model.act { toggleComplete(home.id, done) }
        // On the day it is done, a completed task stays listed after the open ones.
        assertEquals(listOf("open" to false, "done" to true), model.rows().map { it.title to it.completed })
        // Moves the app clock one day ahead. onForeground makes the model rebuild for the new
        // today: done is dropped and open becomes overdue.
        AppBed.clock = today.plusDays(1)
        model.act { onForeground() }
        assertEquals(listOf("open" to true), model.rows().map { it.title to it.overdue })
        assertEquals(1u, model.state.value.list!!.overdueCount)
    }

    /** Deleting a group takes its subtasks; undo brings all back. */
    @Test
    fun deleteGroupAndUndo() {
        val trip = add("Trip")
        assertTrue(model.call { addSubtask(home.id, trip, "Tickets") })
        add("Milk")
        model.act { delete(home.id, trip) }
        assertEquals(listOf("Milk"), titles())
        assertEquals("Group deleted", snackbar!!.text)
        // The model no longer returns the parent, but the core still reports the task as existing.
        // Undo then brings back the parent, the subtask and the rest.
        assertNull(runBlocking { home.tasks.task(trip) })
        assertTrue(runBlocking { (home.tasks as RustTasks).core.taskExists(trip) })
        model.act { undo(snackbar as SnackbarMessage.Undoable) }
        assertEquals(setOf("Trip", "Tickets", "Milk"), titles().toSet())
        // Undo also clears the snackbar.
        assertNull(snackbar)
    }

    /** Add, rename and delete categories; a populated one asks first, and undo restores it with its tasks. */
    @Test
    fun categories() {
        model.openNewCategory(home.id)
        // The name is trimmed, and adding a category opens Add for it.
        assertTrue(model.call { addCategory(home.id, " Garden ") })
        assertFalse(model.call { addCategory(home.id, "  ") })
        val garden = runBlocking { home.tasks.categories() }.single { it.name == "Garden" }.id
        assertEquals(OpenSheet.Add(home.id, garden), model.state.value.sheet)
        model.closeSheet()
        add("Mow", category = garden); add("Weed", category = garden)
        model.act { renameCategory(home.id, garden, "Yard") }
        assertEquals("Yard", model.state.value.list!!.sections.single { it.category.id == garden }.category.name)
        // An 81-character name is refused without a snackbar, and the old name stays.
        model.act { renameCategory(home.id, garden, "y".repeat(81)) }
        assertEquals("Yard" to null, model.state.value.list!!.sections.single { it.category.id == garden }.category.name to snackbar)

        model.act { requestDeleteCategory(home.id, garden) }
        // A category holding tasks is not deleted at once. A pending delete with its task count,
        // 2, waits for confirmation.
        assertEquals(CategoryDelete(home.id, garden, 2), model.state.value.pendingCategoryDelete)
        model.act { confirmDeleteCategory(home.id, garden) }
        assertEquals(emptyList<String>(), titles())
        assertFalse(runBlocking { home.tasks.categories() }.any { it.id == garden })
        model.act { undo(snackbar as SnackbarMessage.Undoable) }
        assertEquals(listOf("Mow", "Weed"), titles())

        // An empty category is deleted without asking.
        val empty = runBlocking { home.tasks.addCategory("Empty") }
        model.act { requestDeleteCategory(home.id, empty) }
        assertNull(model.state.value.pendingCategoryDelete)
        assertFalse(runBlocking { home.tasks.categories() }.any { it.id == empty })
    }

    /** A list this device was removed from is still shown, read-only. */
    @Test
    fun removedListIsReadOnly() {
        add("Milk")
        // Marks the list removed in its store; refreshLists makes the model see the mark.
        runBlocking { (home.tasks as RustTasks).markRemoved() }
        model.act { refreshLists() }
        assertTrue(model.state.value.removed)
        assertEquals(listOf("Milk"), titles())
        // Add does not open on a removed list. A direct add fails with the save-error snackbar and
        // leaves the rows unchanged.
        model.act { openAdd(home.id, null) }
        assertNull(model.state.value.sheet)
        assertFalse(model.call { add(home.id, "Eggs", null, null) })
        assertEquals("Couldn't save changes", snackbar!!.text)
        assertEquals(listOf("Milk"), titles())

        // A mark that the ledger does not back (the next pull clears it) makes the list writable again.
        runBlocking { (home.tasks as RustTasks).clearRemovedMark() }
        model.act { refreshLists() }
        assertFalse(model.state.value.removed)
        assertTrue(model.call { add(home.id, "Eggs", null, null) })
    }
}
