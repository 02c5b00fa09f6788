package dev.tasks.app.data

import dev.tasks.app.data.AppBed.call
import dev.tasks.app.data.AppBed.row
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.tasks_core.CoreException

/** How the app opens its sealed stores at start: a fresh install, a restart, and a key that cannot open them. */
@RunWith(RobolectricTestRunner::class)
class StorageJobsTest {
    private val files: File get() = AppBed.context.filesDir
    private val keyFile: File get() = File(files, "storage.key")

    @Before
    fun freshInstall() {
        files.deleteRecursively()
        AppBed.restart()
    }

    /** A fresh install mints a key; what is saved is sealed at rest and comes back after a restart. */
    @Test
    fun freshInstallSealsTheStoresAndARestartKeepsThem() {
        val model = AppBed.start()
        assertTrue(keyFile.isFile)
        assertTrue(model.state.value.noLists)
        val home = AppBed.newList("Home")
        val work = AppBed.newList("Work")
        assertTrue(model.call { add(home.id, "Buy oat milk", null, "2026-12-18") })
        runBlocking { work.lists.delete() }

        val sealed = files.walk().filter { it.name == "snapshot.bin" }.toList()
        assertEquals(2, sealed.size)
        sealed.forEach { assertFalse(String(it.readBytes(), Charsets.ISO_8859_1).contains("oat milk")) }

        AppBed.restart()
        val again = AppBed.start()
        assertEquals(listOf("Home" to false, "Work" to true).sortedBy { it.first },
            ListsHolder.lists.value.map { it.name to it.deleted }.sortedBy { it.first })
        assertEquals("2026-12-18", again.row("Buy oat milk").due)
    }

    /** Without the key file, or with a key that does not open the stores, nothing opens and nothing is replaced. */
    @Test
    fun aLostOrWrongKeyLeavesTheStoresLocked() {
        AppBed.start()
        AppBed.newList("Home")
        val stores = files.walk().filter { it.name == "snapshot.bin" }.associateWith { it.readBytes().toList() }

        keyFile.delete()
        AppBed.restart()
        assertEquals(UnlockResult.Locked, runBlocking { StorageKeys.unlock(AppBed.context) })
        assertFalse(keyFile.exists())

        CoreKeyFiles(files).write(AndroidKeyVault.wrap(ByteArray(32).also { SecureRandom().nextBytes(it) }))
        AppBed.restart()
        val opened = runBlocking { ListsHolder.get(AppBed.context) }
        assertTrue(opened.exceptionOrNull() is CoreException.Locked)
        assertTrue(runBlocking { VaultHolder.get(AppBed.context) }.exceptionOrNull() is CoreException.Locked)
        assertEquals(stores, files.walk().filter { it.name == "snapshot.bin" }.associateWith { it.readBytes().toList() })
    }

    /** A damaged list does not keep the others from opening; its reason reads as Corrupt. */
    @Test
    fun aDamagedListFailsAloneAsCorrupt() {
        AppBed.start()
        val home = AppBed.newList("Home")
        AppBed.newList("Work")
        File(files, "lists/${home.id}/snapshot.bin").writeBytes(ByteArray(40) { 7 })

        AppBed.restart()
        AppBed.start()
        assertEquals(listOf("Work"), ListsHolder.lists.value.map { it.name })
        val failed = ListsHolder.failed.value.single()
        assertTrue(unopenedListError(failed.reason) is CoreException.Corrupt)
    }
}
