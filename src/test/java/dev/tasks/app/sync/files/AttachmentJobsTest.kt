package dev.tasks.app.sync.files

import dev.tasks.app.data.AndroidKeyVault
import dev.tasks.app.data.RustListOpener
import dev.tasks.app.data.RustTasks
import dev.tasks.app.sync.AccountBed
import dev.tasks.app.sync.SyncSetup
import dev.tasks.app.sync.vaultGroupPasses
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.tasks_core.ChunkPart
import uniffi.tasks_core.TasksCore

@RunWith(RobolectricTestRunner::class)
class AttachmentJobsTest {
    /** Transfers over one synced list, with their own files and cache directories (another device's). */
    private fun transfers(list: RustTasks, scope: CoroutineScope): AttachmentTransfers {
        val info = runBlocking { list.syncInfo() }
        return AttachmentTransfers(
            scope,
            Files.createTempDirectory("files").toFile(),
            Files.createTempDirectory("cache").toFile(),
            { RustAttachmentPort(list) },
            { FilesApi(info.relayUrl!!, info.groupId!!, list.relayToken(), AccountBed.http) },
            AndroidKeyVault,
        ).also { it.start() }
    }

    /** The attachment [id] once its record is committed with a file other than [old]. */
    private suspend fun committed(list: RustTasks, task: String, id: String, old: String?) = withTimeout(30_000) {
        var a = list.task(task)!!.attachments.firstOrNull { it.id == id }
        while (a == null || a.fileId == old) {
            delay(100)
            a = list.task(task)!!.attachments.firstOrNull { it.id == id }
        }
        a
    }

    /**
     * F1, F2, F4, F5: a text attached on one device is sealed into the relay's files routes and opens from a
     * second set of transfers that never saw it; a replaced text opens as the new one; a removed one is gone.
     */
    @Test
    fun attachOpenReplaceRemove() = runBlocking {
        val phone = AccountBed.device()
        AccountBed.signUp(phone)
        val list = RustListOpener.wrap(TasksCore.createList(phone.dir.path, "Home"))
        val rust = list.sync as RustTasks
        assertTrue(SyncSetup(rust, { AccountBed.url }, AccountBed.http, vaultGroupPasses { phone.vault }).turnOn())
        val task = list.tasks.addTask("Groceries", null, null, null, "2026-12-16")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val mine = transfers(rust, scope)
        val other = transfers(rust, scope)

        val id = mine.upload(list.id, task, UploadSource.Text("Note", "milk, eggs"))
        val first = committed(rust, task, id, null)
        assertEquals("milk, eggs", String((other.open(list.id, first) as OpenResult.Bytes).bytes))

        mine.upload(list.id, task, UploadSource.ReplaceText(id, "Note", "bread"))
        val second = committed(rust, task, id, first.fileId)
        assertTrue(second.fileId != first.fileId)
        assertEquals("bread", String((other.open(list.id, second) as OpenResult.Bytes).bytes))

        list.tasks.removeAttachment(task, id, "2026-12-16T10:00:00Z")
        assertNull(rust.task(task)!!.attachments.firstOrNull { it.id == id })
    }

    /** A chunk opens only with its key, part, index and last flag; a flipped byte is refused. */
    @Test
    fun tamperedChunksAreRefused() {
        val key = CoreAttachmentCrypto.newKey()
        val plain = "chunk".toByteArray()
        val sealed = CoreAttachmentCrypto.seal(key, ChunkPart.FILE, 3, false, plain)
        assertArrayEquals(plain, CoreAttachmentCrypto.open(key, ChunkPart.FILE, 3, false, sealed))
        // Refused: no plaintext, whether as null or as a core error.
        fun refused(k: ByteArray, part: ChunkPart, index: Int, last: Boolean, bytes: ByteArray) =
            runCatching { CoreAttachmentCrypto.open(k, part, index, last, bytes) }.getOrNull() == null
        assertTrue(refused(key, ChunkPart.FILE, 3, false, sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }))
        assertTrue(refused(key, ChunkPart.FILE, 4, false, sealed))
        assertTrue(refused(key, ChunkPart.FILE, 3, true, sealed))
        assertTrue(refused(key, ChunkPart.THUMBNAIL, 3, false, sealed))
        assertTrue(refused(CoreAttachmentCrypto.newKey(), ChunkPart.FILE, 3, false, sealed))
    }
}
