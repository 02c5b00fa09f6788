// Shared setup of the attachment tests: two devices sharing a synced list with one task, each with its own
// AttachmentTransfers wired as AttachmentHolder wires the app's.
package dev.tasks.app.sync.files

import dev.tasks.app.data.AndroidKeyVault
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.RustTasks
import dev.tasks.app.sync.Device
import dev.tasks.app.sync.newEmail
import dev.tasks.app.sync.share
import dev.tasks.app.sync.until
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import uniffi.tasks_core.AttachmentInfo

/** This device's transfers over its lists; committed uploads reach the hub as the view model passes them. */
internal fun Device.transfers(
    client: OkHttpClient = http,
    cacheDir: File = File(dir, "cache"),
    now: () -> Instant = { Instant.now() },
    scope: CoroutineScope = this.scope,
    prepare: suspend (UploadSource.Uri) -> UploadSource.Prepared = { AttachmentHolder.prepare(RuntimeEnvironment.getApplication(), it) },
): AttachmentTransfers {
    fun open(id: String) = lists.value.firstOrNull { it.id == id && !it.deleted }
    return AttachmentTransfers(
        scope, dir, cacheDir,
        lists = { id -> (open(id)?.sync as? RustTasks)?.let { RustAttachmentPort(it) } },
        api = { id -> open(id)?.let { AttachmentHolder.filesApi(it.sync, client) } },
        vault = AndroidKeyVault,
        prepare = prepare,
        now = now,
        listGone = { open(it) == null },
    ).also { t ->
        t.start()
        scope.launch { t.committed.collect { hub.localChange(it) } }
    }
}

/** Two devices sharing a synced list with one task: runs [block] with a, b, a's list, b's copy and the task. */
internal fun shared(block: suspend (Device, Device, OpenList, OpenList, String) -> Unit) = runBlocking {
    Device("a").use { a ->
        Device("b").use { b ->
            a.signUp(newEmail())
            val list = a.createSyncedList("Trip")
            val held = share(a, list, b)
            b.hub.start()
            val task = list.tasks.addTask("Pack", null, null, null, "2026-12-16")
            a.hub.localChange(list.id)
            block(a, b, list, held, task)
        }
    }
}

internal suspend fun AttachmentTransfers.landed(id: String) =
    until("upload $id ready") { state.value[id] == TransferState.Ready }

/** The attachment [id] once [list]'s copy of [task] holds it (with [fileId] when given). */
internal suspend fun attachment(list: OpenList, task: String, id: String, fileId: String? = null): AttachmentInfo {
    var found: AttachmentInfo? = null
    until("attachment $id on ${list.id}") {
        found = list.tasks.task(task)?.attachments?.firstOrNull { it.id == id && (fileId == null || it.fileId == fileId) }
        found != null
    }
    return found!!
}

