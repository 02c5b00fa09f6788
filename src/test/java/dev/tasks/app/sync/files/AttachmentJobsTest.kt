package dev.tasks.app.sync.files

import dev.tasks.app.data.AndroidKeyVault
import dev.tasks.app.data.RustTasks
import dev.tasks.app.sync.Device
import dev.tasks.app.sync.newEmail
import dev.tasks.app.sync.share
import dev.tasks.app.sync.until
import uniffi.tasks_core.AttachmentInfo
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.tasks_core.ChunkPart

@RunWith(RobolectricTestRunner::class)
class AttachmentJobsTest {
    /** [device]'s transfers over its copy of one synced list, as AttachmentHolder builds them; [relay] while online. */
    private fun transfers(list: RustTasks, device: Device, relay: () -> String? = { null }): AttachmentTransfers {
        val info = runBlocking { list.syncInfo() }
        return AttachmentTransfers(
            device.scope,
            device.dir,
            Files.createTempDirectory("cache").toFile(),
            { RustAttachmentPort(list) },
            { FilesApi(relay() ?: info.relayUrl!!, info.groupId!!, list.relayToken(), device.http) },
            AndroidKeyVault,
        ).also { it.start() }
    }

    /** The attachment [id] of [task] once [list] holds it with a file other than [old]. */
    private suspend fun committed(list: RustTasks, task: String, id: String, old: String?): AttachmentInfo {
        until("attachment $id committed") { list.task(task)?.attachments?.any { it.id == id && it.fileId != old } == true }
        return list.task(task)!!.attachments.single { it.id == id }
    }

    /**
     * F1, F2, F4, F5: a text attached on one device is sealed into the relay's files routes and opens on the
     * other device of the shared list; a replaced text opens there as the new one; a removed one is gone there.
     */
    @Test
    fun attachOnOneDeviceOpenOnTheOther() = runBlocking {
        Device("host").use { host ->
            Device("guest").use { guest ->
                host.signUp(newEmail())
                val list = host.createSyncedList("Home")
                val held = share(host, list, guest)
                guest.hub.start()
                val task = list.tasks.addTask("Groceries", null, null, null, "2026-12-16")
                val mine = transfers(list.sync as RustTasks, host)
                val theirs = transfers(held.sync as RustTasks, guest)

                val id = mine.upload(list.id, task, UploadSource.Text("Note", "milk, eggs"))
                committed(list.sync as RustTasks, task, id, null)
                host.hub.localChange(list.id)
                val first = committed(held.sync as RustTasks, task, id, null)
                assertEquals("milk, eggs", String((theirs.open(held.id, first) as OpenResult.Bytes).bytes))

                mine.upload(list.id, task, UploadSource.ReplaceText(id, "Note", "bread"))
                committed(list.sync as RustTasks, task, id, first.fileId)
                host.hub.localChange(list.id)
                val second = committed(held.sync as RustTasks, task, id, first.fileId)
                assertEquals("bread", String((theirs.open(held.id, second) as OpenResult.Bytes).bytes))

                list.tasks.removeAttachment(task, id, "2026-12-16T10:00:00Z")
                host.hub.localChange(list.id)
                until("the removal reached the guest") { (held.sync as RustTasks).task(task)!!.attachments.none { it.id == id } }
            }
        }
    }

    /** F6: an upload that failed while the relay was unreachable is sent again by "retry". */
    @Test
    fun retryAFailedUpload() = runBlocking {
        Device("host").use { host ->
            host.signUp(newEmail())
            val list = host.createSyncedList("Home")
            val task = list.tasks.addTask("Groceries", null, null, null, "2026-12-16")
            var offline = true
            // Nothing listens on port 1 of this machine.
            val mine = transfers(list.sync as RustTasks, host) { if (offline) "https://relay.tasks.example:1" else null }
            val id = mine.upload(list.id, task, UploadSource.Text("Note", "milk"))
            until("the upload failed") { mine.state.value[id] == TransferState.Failed }
            assertEquals(listOf(id), mine.pending.value.map { it.attachmentId })
            offline = false
            mine.retry(id)
            committed(list.sync as RustTasks, task, id, null)
            until("the upload is done") { mine.state.value[id] == TransferState.Ready && mine.pending.value.isEmpty() }
        }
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
