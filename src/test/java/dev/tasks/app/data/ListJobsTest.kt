/*
 * Robolectric tests of list creation, renaming, deletion, restoring and membership. Each test
 * starts from an empty files directory and a cold process, builds the view model through
 * AppBed.start and makes lists through ListsHolder. The tests then read back the held lists.
 * Restarting and starting again checks that each change was stored and not just kept in memory.
 */
package dev.tasks.app.data

import dev.tasks.app.data.AppBed.call
import dev.tasks.app.data.AppBed.rows
import dev.tasks.app.leaveList
import dev.tasks.app.setMyName
import dev.tasks.app.sync.PeoplePort
import dev.tasks.app.ui.ListView
import dev.tasks.app.ui.SnackbarMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.Role
import uniffi.tasks_core.TasksCore

/** The list jobs: through the view model, the lists ListsHolder holds and their ports, as Settings uses them. */
@RunWith(RobolectricTestRunner::class)
class ListJobsTest {
    @Before
    fun freshInstall() {
        // Restart keeps the install's files, so without this wipe, lists from an earlier test
        // would break single() and the size checks.
        AppBed.context.filesDir.deleteRecursively()
        AppBed.restart()
    }

    /**
     * single() also fails when no held list, or more than one, has this id.
     */
    private fun held(id: String) = ListsHolder.lists.value.single { it.id == id }

    /**
     * If the block does not throw, fail() throws an AssertionError, which the catch takes in; the
     * `is E` check then fails on it unless E is a Throwable that AssertionError satisfies. The
     * type must be reified for that check, and the block is noinline because runBlocking captures
     * it.
     */
    private inline fun <reified E : Throwable> refused(noinline block: suspend () -> Unit) {
        try {
            runBlocking { block() }
            fail("not refused")
        } catch (e: Throwable) {
            assertTrue("$e", e is E)
        }
    }

    /** A new list is made and shown; a name outside 1-80 characters is refused with its message. */
    @Test
    fun createList() {
        val model = AppBed.start()
        // The name is trimmed, so "  Groceries " is stored as "Groceries". The call returns null
        // when the name is refused, hence the !!.
        val id = model.call { createList(AppBed.context, "  Groceries ") }!!
        assertEquals(ListView.One(id), model.state.value.view)
        assertEquals("Groceries", held(id).name)
        assertEquals(emptyList<Any>(), model.rows())
        // A newly made list has no sync configured yet.
        assertEquals(false, runBlocking { held(id).sync.syncInfo() }.configured)

        // 81 characters is one past the limit of 80, so the call returns null, shows the error
        // snackbar and adds no list.
        assertNull(model.call { createList(AppBed.context, "x".repeat(81)) })
        assertEquals(SnackbarMessage.Error("Use a name of 1 to 80 characters."), model.state.value.snackbar)
        assertEquals(1, ListsHolder.lists.value.size)
    }

    /** Rename, delete (after counting its tasks) and restore; all of it is still there after a restart. */
    @Test
    fun renameDeleteRestore() {
        val model = AppBed.start()
        val home = AppBed.newList("Home")
        model.call { selectView(ListView.One(home.id)) }
        model.call { add(home.id, "Milk", null, null) }
        model.call { add(home.id, "Eggs", null, null) }

        runBlocking { held(home.id).lists.rename("House") }
        assertEquals("House", held(home.id).name)
        refused<CoreException.InvalidName> { held(home.id).lists.rename(" ") }
        refused<CoreException.InvalidName> { held(home.id).lists.rename("x".repeat(81)) }

        // The count of 2 comes from Milk and Eggs, and the message uses the new name.
        assertEquals("Delete House and its 2 tasks?", deleteListConfirm("House", runBlocking { listTaskCount(home.tasks) }))
        runBlocking { held(home.id).lists.delete() }
        assertTrue(held(home.id).deleted)
        // An empty call only settles the model, so it sees the deletion and falls back to All.
        model.call { }
        assertEquals(ListView.All, model.state.value.view)
        assertTrue(model.state.value.noLists)

        AppBed.restart()
        AppBed.start()
        assertTrue(held(home.id).deleted)
        runBlocking { held(home.id).lists.restore() }
        assertFalse(held(home.id).deleted)

        AppBed.restart()
        // Starting on this list's view shows its rows in the order they were added.
        val again = AppBed.start(ListView.One(home.id))
        assertEquals("House", held(home.id).name)
        assertEquals(listOf("Milk", "Eggs"), again.rows().map { it.title })
    }

    /** The owner sees themself as the only member; names are checked; the owner cannot leave. */
    @Test
    fun membersOwnNameAndLeaving() {
        AppBed.start()
        val port = AppBed.newList("Home").sync as PeoplePort
        // single() asserts that the owner is the only member.
        val me = runBlocking { port.members() }.single()
        assertEquals(listOf(Role.OWNER, true, true), listOf(me.role, me.isYou, me.active))
        assertEquals(Role.OWNER, runBlocking { port.myRole() })
        assertFalse(runBlocking { port.removed() })

        runBlocking { setMyName(port, " Ana ") }
        assertEquals("Ana", runBlocking { port.members() }.single().name)
        refused<CoreException.InvalidName> { setMyName(port, "   ") }
        // The owner cannot leave, change their own role or remove themself.
        refused<CoreException> { leaveList(port) }
        refused<CoreException> { port.setRole(me.memberId, Role.ADMIN) }
        refused<CoreException> { port.removeMember(me.memberId) }
        // A well-formed but unknown member id gives NotFound.
        refused<CoreException.NotFound> { port.transferOwner("0".repeat(32)) }

        AppBed.restart()
        AppBed.start()
        val after = (ListsHolder.lists.value.single().sync as PeoplePort)
        assertEquals("Ana" to Role.OWNER, runBlocking { after.members() }.single().let { it.name to it.role })
    }

    /** A list store opens by its directory, and a legacy single list is found with the others at start. */
    @Test
    fun storesOpenByDirectoryAndTheLegacyListIsFound() {
        AppBed.start()
        val home = AppBed.newList("Home")
        val dir = java.io.File(AppBed.context.filesDir, "lists/${home.id}")
        TasksCore.open(dir.path).use { assertEquals("Home", it.listInfo().name) }
        // Opening the default store at the files directory's root makes the legacy single list.
        // After the restart, it is found under the name Household alongside Home.
        TasksCore.openDefaultList(AppBed.context.filesDir.path).close()

        AppBed.restart()
        AppBed.start()
        assertEquals(setOf("Home", "Household"), ListsHolder.lists.value.map { it.name }.toSet())
    }
}
