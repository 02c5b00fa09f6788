package dev.tasks.app.sync.files

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import dev.tasks.app.data.AndroidKeyVault
import dev.tasks.app.data.AppBed.act
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.RustTasks
import dev.tasks.app.sync.Device
import dev.tasks.app.sync.TestRelay
import dev.tasks.app.sync.newEmail
import dev.tasks.app.sync.share
import dev.tasks.app.sync.until
import dev.tasks.app.ui.TasksViewModel
import dev.tasks.app.ui.attachments.AttachmentOpener
import dev.tasks.app.ui.attachments.ExportSource
import dev.tasks.app.ui.attachments.describe
import dev.tasks.app.ui.attachments.saveToMediaStore
import dev.tasks.app.ui.attachments.shareIntent
import dev.tasks.stubs.PickedFiles
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.ChunkPart

/**
 * The attachment jobs: files sealed on one device open on the other through the relay stand-in's files
 * routes, each device with its own [AttachmentTransfers] wired as AttachmentHolder wires the app's (FilesBed).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttachmentJobsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun pickers() {
        PickedFiles.install()
        // Each test's app has its own cache folder, but FileProvider keeps the first one's paths for the JVM.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun bytes(r: OpenResult) = when (r) {
        is OpenResult.Bytes -> r.bytes
        is OpenResult.File -> r.file.readBytes()
        else -> throw AssertionError("not opened: $r")
    }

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
     * A text attached on one device is sealed into the relay's files routes and opens on the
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

    /** Photo: the picked photo is shrunk to 2048 px as JPEG with a thumbnail; b sees both. */
    @Test
    fun attachAPhotoShrunkWithItsThumbnail() = shared { a, b, list, held, task ->
        val png = File(a.dir, "beach.png")
        png.outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = PickedFiles.uriOf(png)
        val picked = describe(context, uri)
        val at = a.transfers()
        val id = at.upload(list.id, task, UploadSource.Uri(uri, picked.name, picked.mediaType, shrink = true))
        at.landed(id)
        val att = attachment(held, task, id)
        assertEquals("beach.jpg" to "image/jpeg", att.name to att.mediaType)
        val bt = b.transfers()
        val photo = bytes(bt.open(held.id, att)).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(2048 to 1365, photo.width to photo.height)
        val thumb = bt.loadThumbnail(held.id, att)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(256, thumb.width)
    }

    /** File: a 9 MiB document (3 chunks) opens on b in another app through the file provider. */
    @Test
    fun attachAFileAndViewItOnTheOtherDevice() = shared { a, b, list, held, task ->
        val doc = File(a.dir, "report.pdf").apply { writeBytes(ByteArray(9 shl 20) { (it * 31 + it / 7).toByte() }) }
        val uri = PickedFiles.uriOf(doc)
        val picked = describe(context, uri)
        val at = a.transfers()
        val id = at.upload(list.id, task, UploadSource.Uri(uri, picked.name, picked.mediaType, shrink = false))
        at.landed(id)
        val att = attachment(held, task, id)
        assertEquals(3uL, att.chunks)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The app's cache folder: the file provider serves opened copies from there.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val opener = AttachmentOpener(screen, scope).apply { backend = b.transfers(cacheDir = context.cacheDir) }
        opener.open(held.id, att, emptyList(), canEdit = true)
        var view: Intent? = null
        until("the viewer intent") { view = shadowOf(screen).nextStartedActivity; view != null }
        scope.cancel()
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view!!.action to view!!.type)
        assertArrayEquals(doc.readBytes(), context.contentResolver.openInputStream(view!!.data!!)!!.use { it.readBytes() })
    }

    /** The opened copy is shared through the file provider under its own name, and saved to Downloads. */
    @Test
    fun shareACopy() = shared { a, b, list, held, task ->
        val at = a.transfers()
        val id = at.upload(list.id, task, UploadSource.Text("Packing", "socks"))
        at.landed(id)
        val att = attachment(held, task, id)
        val opened = bytes(b.transfers().open(held.id, att))
        val chooser = shareIntent(context, ExportSource.Bytes(opened), att.name, att.mediaType)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals("Packing.txt", uri.lastPathSegment)
        assertEquals("socks", String(context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))
        // Save: a pending Downloads entry, written, then published.
        val written = java.io.ByteArrayOutputStream()
        val resolver = shadowOf(context.contentResolver)
        resolver.registerOutputStreamSupplier(Uri.parse("content://media/external_primary/downloads/1")) { written }
        assertEquals("Saved to Downloads", saveToMediaStore(context, ExportSource.Bytes(opened), att.name, att.mediaType))
        val made = resolver.insertStatements.single().contentValues
        assertEquals("Packing.txt" to "Download", made.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) to made.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("socks", written.toString())
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    /** Removing through the view model takes the attachment off the task on both devices; the sweep deletes the file later. */
    @Test
    fun removeAnAttachment() = shared { a, _, list, held, task ->
        val at = a.transfers()
        val id = at.upload(list.id, task, UploadSource.Text("Packing", "socks"))
        at.landed(id)
        val att = attachment(held, task, id)
        val model = TasksViewModel(a.lists).apply { sync = a.hub }
        model.act { removeAttachment(list.id, task, id) }
        assertTrue(list.tasks.task(task)!!.attachments.isEmpty())
        until("b lost the attachment") { held.tasks.task(task)!!.attachments.isEmpty() }
        // Its relay file is swept once the grace week has passed, not before.
        val relay = AttachmentHolder.filesApi(list.sync)!!
        at.sweepNow(list.id)
        assertFalse(relay.list().single { it.fileId == att.fileId }.deleting)
        a.transfers(now = { Instant.now().plus(8, ChronoUnit.DAYS) }).sweepNow(list.id)
        assertTrue(relay.list().single { it.fileId == att.fileId }.deleting)
    }

    /** An upload cut off while being prepared shows as interrupted after a restart, and dismiss forgets it. */
    @Test
    fun dismissAnInterruptedUpload() = shared { a, _, list, _, task ->
        val doomed = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val first = a.transfers(scope = doomed, prepare = { awaitCancellation() })
        val uri = PickedFiles.uriOf(File(a.dir, "notes.txt").apply { writeText("x") })
        val id = first.upload(list.id, task, UploadSource.Uri(uri, "notes.txt", "text/plain", shrink = false))
        until("preparing") { File(a.dir, "attachments/outbox/.intent-$id").isFile }
        doomed.cancel()
        val again = a.transfers()
        until("the interrupted upload shows") { again.pending.value.any { it.attachmentId == id && it.interrupted } }
        assertEquals(TransferState.Failed, again.pending.value.single().state)
        again.dismiss(id)
        until("dismissed") { again.pending.value.isEmpty() }
        until("forgotten") { !File(a.dir, "attachments/outbox/.intent-$id").exists() }
        val third = a.transfers()
        delay(1_000)
        assertTrue(third.pending.value.isEmpty())
    }

    /**
     * A failed upload and the quota answers: an upload whose connection drops stays in the outbox and the next start
     * of the app sends it, and once settled leaves nothing pending; the relay's 507 server_full / list_full and a text over 1 MB are refused for good; a list
     * without a relay refuses at once. (Retrying from the chip: AttachmentsRowTest.)
     */
    @Test
    fun failedUploadsResumeAndRefusals() = shared { a, b, list, held, task ->
        val down = a.http.newBuilder().addInterceptor { chain ->
            if (chain.request().method == "PUT") throw IOException("offline") else chain.proceed(chain.request())
        }.build()
        val stuck = a.transfers(client = down)
        val id = stuck.upload(list.id, task, UploadSource.Text("Packing", "socks"))
        until("the upload failed") { stuck.state.value[id] == TransferState.Failed }
        val at = a.transfers()
        at.landed(id)
        assertEquals("socks", String(bytes(b.transfers().open(held.id, attachment(held, task, id)))))
        // Two later sync rounds settle the upload; the next start of the app has nothing left to show or send.
        at.onOnline(list.id, Instant.now().plusSeconds(1))
        at.onOnline(list.id, Instant.now().plusSeconds(2))
        until("settled") { File(a.dir, "attachments/outbox").listFiles { f -> f.isDirectory }.isNullOrEmpty() }
        val restarted = a.transfers()
        delay(1_000)
        assertTrue(restarted.pending.value.isEmpty())

        for ((knob, why) in listOf("server-quota" to UploadRefused.ServerFull, "list-quota" to UploadRefused.ListFull)) {
            val file = File(TestRelay.process.dir, knob).apply { writeText("10") }
            try {
                val refused = at.upload(list.id, task, UploadSource.Text("Big", "too much for the quota"))
                until("refused $why") { at.state.value[refused] == TransferState.Refused(why) }
            } finally {
                file.delete()
            }
        }
        val big = at.upload(list.id, task, UploadSource.Text("Big", "x".repeat(1024 * 1024 + 1)))
        until("too big") { at.state.value[big] == TransferState.Refused(UploadRefused.TooBig) }
        assertTrue(at.pending.value.isEmpty())
        assertEquals(listOf(id), list.tasks.task(task)!!.attachments.map { it.id })

        // A list this device does not hold synced (here: not held at all) gets no relay.
        val local = dev.tasks.app.data.RustListOpener.create(a.dir, "Local")
        val unsynced = at.upload(local.id, local.tasks.addTask("Solo", null, null, null, "2026-12-16"), UploadSource.Text("n", "b"))
        until("no sync") { at.state.value[unsynced] == TransferState.Refused(UploadRefused.NoSync) }
    }

    /** A chunk changed in b's cache is refused, never shown; the next open fetches it again from the relay. */
    @Test
    fun aTamperedCachedChunkIsFetchedAgain() = shared { a, b, list, held, task ->
        val at = a.transfers()
        val id = at.upload(list.id, task, UploadSource.Text("Packing", "socks"))
        at.landed(id)
        val att = attachment(held, task, id)
        val bt = b.transfers()
        assertEquals("socks", String(bytes(bt.open(held.id, att))))
        val chunk = File(b.dir, "attachments/cache/${att.fileId}/0")
        chunk.writeBytes(chunk.readBytes().also { it[0] = (it[0] + 1).toByte() })
        assertEquals(OpenResult.Failed, bt.open(held.id, att))
        assertEquals("socks", String(bytes(bt.open(held.id, att))))
    }
}
