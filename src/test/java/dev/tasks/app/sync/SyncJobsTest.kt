package dev.tasks.app.sync

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sync jobs between two app instances through the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    /** A list turned on for sync (group made with the account's pass) and shared: a task added on one shows on the other. */
    @Test
    fun aChangeOnOneDeviceShowsOnTheOther() = runBlocking {
        Device("a").use { a ->
            Device("b").use { b ->
                a.signUp(newEmail())
                val list = a.createSyncedList("Home")
                val held = share(a, list, b)
                b.hub.start()
                val id = list.tasks.addTask("Milk", null, null, null, "2026-12-16")
                a.hub.localChange(list.id)
                until("the task reached b") { held.tasks.task(id) != null }
                assertEquals("Milk", held.tasks.task(id)!!.title)
            }
        }
    }
}
