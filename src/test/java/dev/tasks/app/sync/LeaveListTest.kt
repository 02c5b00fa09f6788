/*
 * Shares a list from owner a to member b and checks that a task reaches b. b then leaves with
 * leaveList, followed by a push and one remover pass. The leaving side keeps its tasks, is marked
 * removed and has no revokes pending. The owner ends with only itself active.
 */
package dev.tasks.app.sync

import dev.tasks.app.leaveList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A member leaves a shared list, as Settings' Leave does; the owner's list sees them gone. */
@RunWith(RobolectricTestRunner::class)
class LeaveListTest {
    @Test
    fun aMemberLeaves() = runBlocking {
        Device("a").use { a ->
            Device("b").use { b ->
                a.signUp(newEmail())
                val list = a.createSyncedList("Club")
                val held = share(a, list, b)
                b.hub.start()
                val mine = held.sync as PeoplePort
                val id = list.tasks.addTask("Milk", null, null, null, "2026-12-16")
                a.hub.localChange(list.id)
                until("b has the task") { held.tasks.task(id) != null }

                // The leave is followed by a push and one remover pass, so its revokes have been
                // sent before the checks below.
                leaveList(mine)
                b.hub.localChange(held.id)
                b.removers.forList(held).pass()
                assertEquals(emptyList<String>(), mine.pendingRevokes())
                assertTrue(mine.removed())
                // The left copy still holds the task it had.
                assertEquals("Milk", held.tasks.task(id)!!.title)
                val people = list.sync as PeoplePort
                until("a sees b gone") { people.members().none { it.name == "Bea" && it.active } }
                // Exactly one member stays active, the owner's own entry.
                assertEquals(listOf(true), people.members().filter { it.active }.map { it.isYou })
            }
        }
    }
}
