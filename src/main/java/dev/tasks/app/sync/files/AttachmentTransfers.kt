package dev.tasks.app.sync.files

import dev.tasks.app.data.KeyVault
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.AttachmentKind
import uniffi.tasks_core.ChunkPart
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.NewAttachment
import uniffi.tasks_core.RelayFile

/**
 * Uploads and downloads encrypted attachments through the relay. Uploads are
 * staged in an outbox first, so that they survive a restart of the process.
 */
class AttachmentTransfers(
    private val scope: CoroutineScope,
    filesDir: File,
    private val cacheDir: File,
    private val lists: suspend (String) -> AttachmentPort?,
    private val api: suspend (String) -> FilesApi?,
    vault: KeyVault,
    private val crypto: AttachmentCrypto = CoreAttachmentCrypto,
    /** Turns a picked uri into a file ready for staging. */
    private val prepare: suspend (UploadSource.Uri) -> UploadSource.Prepared = {
        throw UnsupportedOperationException("no preparer")
    },
    /** A clock we can move. */
    private val now: () -> Instant = { Instant.now() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    cacheLimitBytes: Long = 500L * 1024 * 1024,
    /** Whether the list itself is gone. */
    private val listGone: suspend (String) -> Boolean = { false },
) : AttachmentsBackend {
    private val outbox = Outbox(File(filesDir, "attachments/outbox"), vault)
    private val cache = AttachmentCache(File(filesDir, "attachments/cache"), cacheLimitBytes)
    private val openRoot = File(cacheDir, "open")
    private val uploadRoot = File(cacheDir, "upload")

    /** When this process started; every upload copy older than it is debris. */
    private val bornAtMs = System.currentTimeMillis()

    private val _state = MutableStateFlow<Map<String, TransferState>>(emptyMap())
    override val state: StateFlow<Map<String, TransferState>> = _state.asStateFlow()

    private val _committed = MutableSharedFlow<String>(extraBufferCapacity = 64)
    override val committed: SharedFlow<String> = _committed.asSharedFlow()

    private val entries = MutableStateFlow<Map<String, OutboxEntry>>(emptyMap())

    /**
     * Uploads that reached the server this session, kept until a later sync
     * round has been checked against the relay.
     */
    private val committedEntries = ConcurrentHashMap<String, Committed>()

    private class Committed(
        val entry: OutboxEntry,
        val at: Instant,
        /** The sync round that armed this entry, or `null` while not armed yet. */
        @Volatile var armedAt: Instant?,
    )

    /** Uploads that were begun but never staged, by attachment id. */
    private val interrupted = MutableStateFlow<Map<String, AttachIntent>>(emptyMap())

    override val pending: StateFlow<List<PendingUpload>> =
        combine(entries, _state, interrupted) { staged, transfers, stopped ->
            val mine = staged.values.filter { transfers[it.attachment.id] !is TransferState.Ready }
            val mineIds = mine.map { it.attachment.id }.toSet()
            (mine.map { PendingUpload(it) } +
                stopped.values.filter { it.attachmentId !in mineIds }.map { PendingUpload(it) })
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Attachment ids with an upload running. */
    internal val active = ConcurrentHashMap.newKeySet<String>()

    /** Outbox ids being staged right now; clearing debris leaves them alone. */
    private val staging = ConcurrentHashMap.newKeySet<String>()

    /** One lock per file, held while the file is fetched. */
    private val downloads = ConcurrentHashMap<String, Mutex>()

    /** When we last asked the server what is ours, for each list. */
    private val lastSweep = ConcurrentHashMap<String, Instant>()

    /** Lists with a [sweep] running, so that two coming online at once sweep once. */
    private val sweeping = ConcurrentHashMap.newKeySet<String>()

    /** The last sync round seen per list; the same instant may be reported twice. */
    private val seenCycle = ConcurrentHashMap<String, Instant>()

    /** Lists with a check runner in flight, and the round each list still wants checked. */
    private val checking = ConcurrentHashMap.newKeySet<String>()
    private val checkWanted = ConcurrentHashMap<String, Instant>()

    private fun set(id: String, s: TransferState) {
        _state.update { it + (id to s) }
    }

    private fun finish(id: String, s: TransferState) {
        active.remove(id)
        set(id, s)
    }

    private fun track(id: String, e: OutboxEntry) {
        entries.update { it + (id to e) }
    }

    private fun drop(outboxId: String) {
        outbox.delete(outboxId)
        entries.update { it - outboxId }
    }

    private fun committedHere(outboxId: String, entry: OutboxEntry) {
        try {
            // If the outbox cannot be marked, the entry is left as it was and is not recorded as
            // committed.
            outbox.markCommitted(outboxId)
        } catch (e: IOException) {
            return
        }
        committedEntries[outboxId] = Committed(entry, now(), null)
        entries.update { it - outboxId }
    }

    private fun forgetCommitted(outboxId: String) {
        committedEntries.remove(outboxId)
        outbox.delete(outboxId)
    }

    fun start() {
        scope.launch(io) {
            // Both belong to processes that are gone.
            openRoot.deleteRecursively()
            clearUploadCopies()
            // A crash mid staging leaves folders without their entry behind.
            outbox.clearDebris(staging.toSet())
            val waiting = outbox.pending()
            // Committed entries left by a previous run count as armed already,
            // so the next check settles them.
            val landed = outbox.committed()
            for ((id, entry) in landed) {
                // An entry committed in this session keeps its own times.
                committedEntries.putIfAbsent(
                    id,
                    Committed(entry = entry, at = Instant.EPOCH, armedAt = Instant.EPOCH)
                )
            }
            // Intents of attachments that are staged or already committed are no longer
            // interrupted.
            val owned = (waiting + landed).map { it.second.attachment.id }.toHashSet()
            for (intent in outbox.intents()) {
                if (intent.attachmentId in owned) {
                    // Staged or landed: the marker is no longer needed.
                    outbox.deleteIntent(intent.attachmentId)
                } else if (intent.attachmentId !in active) {
                    interrupted.update { it + (intent.attachmentId to intent) }
                }
            }
            resumeNow()
        }
    }

    override fun dismiss(attachmentId: String) {
        // The tray updates at once. The stored intent is deleted in the background.
        interrupted.update { it - attachmentId }
        scope.launch(io) { outbox.deleteIntent(attachmentId) }
    }

    /** Removes the upload copies a previous run of this process left behind. */
    private fun clearUploadCopies() {
        uploadRoot.listFiles()?.forEach { folder ->
            // Copies begun after the process came up are still in use.
            if (folder.lastModified() < bornAtMs) folder.deleteRecursively()
        }
    }

    /** Sends again whatever the outbox still holds. */
    fun resumePending() {
        scope.launch(io) { resumeNow() }
    }

    private fun resumeNow() {
        for ((id, entry) in outbox.pending()) {
            track(id, entry)
            launchSend(id, entry)
        }
    }

    /** Moves the tray forward once the relay is reachable again. */
    fun onOnline(listId: String, lastSync: Instant = now()) {
        // Sends that are already running are skipped by launchSend.
        for ((id, entry) in entries.value) {
            if (entry.listId == listId) launchSend(id, entry)
        }
        sweep(listId)
        // What was opened may still be in the folder.
        scope.launch(io) { sweepOpenFolder() }
        // put returns the previous round, so a repeated instant skips arming and checking. The
        // sends and sweeps above still run.
        if (seenCycle.put(listId, lastSync) == lastSync) return

        // A committed upload arms only on a sync round that came after it.
        for (committed in committedEntries.values) {
            // Only unarmed entries of this list that were committed before this round are armed.
            // An entry that is already armed keeps its earlier round.
            if (
                committed.entry.listId == listId &&
                committed.armedAt == null &&
                lastSync.isAfter(committed.at)
            ) committed.armedAt = lastSync
        }
        checkWanted[listId] = lastSync
        runChecks(listId)
    }

    /**
     * Runs [checkAfterCycle] for every round wanted on the list, one runner per
     * list at a time.
     */
    private fun runChecks(listId: String) {
        if (!checking.add(listId)) return
        scope.launch(io) {
            try {
                while (true) {
                    // Only the newest wanted round is kept per list, because the caller overwrites
                    // older ones. Removing it before the check lets a new request queue up behind
                    // it.
                    val lastSync = checkWanted.remove(listId) ?: break
                    try { checkAfterCycle(listId, lastSync) }
                    // A check that fails loses only its own turn.
                    catch (e: CancellationException) { throw e }
                    catch (_: Exception) {}
                }
            } finally {
                // The runner is released before the re-check. A request that lands between the
                // loop's break and this line starts a fresh runner instead of being lost.
                checking.remove(listId)
                // A request that arrived while the runner was stopping.
                if (checkWanted.containsKey(listId)) runChecks(listId)
            }
        }
    }

    /**
     * Restores the files the list still needs, then settles every committed
     * upload that was armed before [lastSync].
     */
    internal suspend fun checkAfterCycle(listId: String, lastSync: Instant) {
        val api = api(listId) ?: return
        val cache = lists(listId) ?: return
        val files = api.list()
        for (fileId in cache.filesToRestore(files)) {
            // Only ids that pass isFileId are sent to the relay.
            if (isFileId(fileId)) {
                try {
                    api.restore(fileId)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
        }
        for ((id, done) in committedEntries.entries.toList()) {
            val armedAt = done.armedAt ?: continue
            // A committed upload is settled only on a round strictly after the one that armed it.
            // For example, an upload committed at t=10 is armed by a round at t=12, skipped by the
            // check for t=12, and settled by a round at t=15. Entries from a previous run are
            // armed at EPOCH, so any later round settles them.
            if (done.entry.listId != listId || !lastSync.isAfter(armedAt)) continue
            try {
                settle(api, cache, files, id, done.entry)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Tried again on a later round.
            }
        }
    }

    /**
     * Uploads the file of a committed upload again if the relay does not hold
     * it finished, then forgets the entry.
     */
    private suspend fun settle(
        api: FilesApi,
        cache: AttachmentPort,
        files: List<RelayFile>,
        id: String,
        entry: OutboxEntry,
    ) {
        val attachment = entry.attachment
        if (listGone(entry.listId)) {
            forgetCommitted(id)
            return
        }
        if (cache.taskPresence(entry.taskId) == TaskPresence.Gone) {
            forgetCommitted(id)
            return
        }
        val file = files.firstOrNull { it.fileId == attachment.fileId }
        // Deleted files are restored; missing or unfinished ones are uploaded again.
        val present = when {
            // A file marked for deletion counts as present only if the restore succeeds.
            file != null && file.deleting -> api.restore(attachment.fileId)
            file != null && file.finishedOn != null -> true
            else -> false
        }
        if (!present) {
            // A re-upload needs the staged copy to still match the entry. Without it the entry is
            // forgotten.
            if (!outbox.intact(id, entry)) {
                forgetCommitted(id)
                return
            }
            // Re-uploads while settling report no progress.
            pushFile(api, id, entry) { }
        }
        // This is reached only when no step threw. A throw keeps the entry for a later round.
        forgetCommitted(id)
    }

    /** Stages the file and uploads it in the background; returns the attachment id. */
    override fun upload(listId: String, taskId: String, source: UploadSource): String {
        val id = if (source is UploadSource.ReplaceText) {
            require(isFileId(source.attachmentId)) { "bad attachment id" }
            source.attachmentId
        } else {
            crypto.newId()
        }
        set(id, TransferState.Uploading(0f))
        // The id is marked active before staging begins. This makes a launchSend for the same
        // attachment a no-op until this upload finishes.
        active.add(id)
        scope.launch(io) {
            // Recorded before staging, so an upload cut off mid-staging shows as interrupted after a restart.
            runCatching { outbox.writeIntent(intentOf(listId, taskId, id, source)) }
            val staged = try {
                stage(listId, taskId, id, source)
            } catch (e: CancellationException) {
                active.remove(id)
                throw e
            } catch (_: Exception) {
                finish(id, TransferState.Failed)
                return@launch
            }
            // Staged or refused: no longer an interrupted upload.
            outbox.deleteIntent(id)
            when (staged) {
                is Staged.Ready -> runSend(id, staged.outboxId, staged.entry)
                is Staged.Stop -> finish(id, staged.state)
            }
        }
        return id
    }

    /** Describes an upload before it is staged, so that an interrupted one can be shown. */
    internal fun intentOf(
        listId: String,
        taskId: String,
        id: String,
        source: UploadSource,
    ): AttachIntent {
        val (name, type) = when (source) {
            is UploadSource.Uri -> source.name to source.mediaType
            is UploadSource.ReplaceText -> source.name to TEXT_TYPE
            is UploadSource.Text -> source.name to TEXT_TYPE
            is UploadSource.Prepared -> source.name to source.mediaType
        }
        return AttachIntent(listId, taskId, id, clampName(name), type, now().toEpochMilli())
    }

    internal interface Staged {
        class Ready(val outboxId: String, val entry: OutboxEntry) : Staged
        class Stop(val state: TransferState) : Staged
    }

    /**
     * Encrypts the source chunk by chunk into the outbox and commits the entry.
     * Once this returns a [Staged.Ready], the upload survives a restart of the
     * process.
     */
    internal suspend fun stage(
        listId: String,
        taskId: String,
        id: String,
        source: UploadSource,
    ): Staged {
        // Without a relay for the list, nothing is prepared or read.
        if (api(listId) == null) return Staged.Stop(TransferState.Refused(UploadRefused.NoSync))
        val prepared = when (source) {
            is UploadSource.Uri -> prepare(source)
            is UploadSource.Prepared -> source
            else -> null
        }
        val bytes: Bytes
        val name: String
        val type: String
        val kind: AttachmentKind
        if (prepared != null) {
            bytes = Bytes(
                size = prepared.file.length(),
                open = { prepared.file.inputStream() },
                thumb = prepared.thumb,
                cleanup = { if (prepared.temp) prepared.file.delete() },
            )
            name = prepared.name
            type = prepared.mediaType
            kind = AttachmentKind.FILE
        } else {
            val (textName, body) = when (source) {
                is UploadSource.Text -> source.name to source.body
                is UploadSource.ReplaceText -> source.name to source.body
                else -> error("unreachable")
            }
            val content = body.toByteArray(Charsets.UTF_8)
            bytes = content.toSource()
            name = textName
            type = TEXT_TYPE
            kind = AttachmentKind.TEXT
        }

        try {
            val limit = if (kind == AttachmentKind.TEXT) MAX_TEXT_BYTES else MAX_FILE_BYTES
            // The size is checked before the source is opened, against the length measured at
            // staging.
            if (bytes.size > limit) return Staged.Stop(TransferState.Refused(UploadRefused.TooBig))

            val replace = source is UploadSource.ReplaceText
            val key = crypto.newKey()
            val stagedFileId = crypto.newId()
            val stagedThumb = if (bytes.thumb != null) crypto.newId() else null
            // A replace reuses the existing attachment id, so the fresh file id keys its outbox
            // folder instead.
            val reserved = if (replace) stagedFileId else id
            // This is the number of 4 MiB chunks, and there is at least one. For example, 10 MiB
            // gives 3 chunks of 4, 4 and 2 MiB, and an empty body gives one chunk of 0 bytes.
            val chunkTotal = expectedChunks(bytes.size).toInt()
            // The reader recomputes this after decrypting.
            val digest = MessageDigest.getInstance("SHA-256")
            val chunkSizes = ArrayList<Long>(chunkTotal)

            // While staging runs, clearing debris must leave this folder alone.
            staging.add(reserved)
            return try {
                bytes.open().use { input ->
                    var remaining = bytes.size
                    for (index in 0 until chunkTotal) {
                        val length = minOf(remaining, CHUNK_BYTES).toInt()
                        val plain = ByteArray(length)
                        // This throws if the source is shorter than the size measured before
                        // reading. Any bytes past that size are not read.
                        readFully(input, plain)
                        remaining -= length
                        digest.update(plain)
                        // The chunk index and the last-chunk flag go into seal, and decrypt passes
                        // the same values to open.
                        val sealed = crypto.seal(key, ChunkPart.FILE, index, index == chunkTotal - 1, plain)
                        outbox.stageChunk(reserved, index, sealed)
                        chunkSizes.add(sealed.size.toLong())
                    }
                }
                val sealedThumb = bytes.thumb?.let { crypto.seal(key, ChunkPart.THUMBNAIL, 0, true, it) }
                if (sealedThumb != null) outbox.stageThumb(reserved, sealedThumb)

                // This is lowercase hex, which decrypt compares against its own digest.
                val hex = digest.digest().joinToString("") { "%02x".format(it) }
                val safeName = clampName(name)
                val attachment = NewAttachment(
                    id = id,
                    name = safeName,
                    mediaType = type.ifBlank { "application/octet-stream" },
                    size = bytes.size.toULong(),
                    sha256 = hex,
                    key = key,
                    fileId = stagedFileId,
                    chunks = chunkTotal.toULong(),
                    thumbFileId = stagedThumb,
                    kind = kind,
                )
                val entry = OutboxEntry(
                    listId = listId,
                    taskId = taskId,
                    replace = replace,
                    attachment = attachment,
                    chunkBytes = chunkSizes,
                    thumbBytes = sealedThumb?.size?.toLong(),
                )
                // Ready is returned only after the entry is committed to the outbox. A throw
                // before this point discards the chunks already staged.
                outbox.commit(reserved, entry)
                track(reserved, entry)
                Staged.Ready(reserved, entry)
            } catch (e: Throwable) {
                outbox.discardStaging(reserved)
                throw e
            } finally {
                staging.remove(reserved)
            }
        } finally {
            // A temporary prepared file is deleted even when the upload is refused as too big.
            bytes.cleanup()
        }
    }

    /** What is staged: media is streamed, never joined into one big array. */
    private class Bytes(
        val size: Long,
        val open: () -> InputStream,
        val thumb: ByteArray?,
        val cleanup: () -> Unit,
    )

    private fun ByteArray.toSource() =
        Bytes(size.toLong(), { inputStream() }, null) {}

    private fun readFully(input: InputStream, into: ByteArray) {
        var at = 0
        while (at < into.size) {
            val got = input.read(into, at, into.size - at)
            // read returns -1 at the end of the stream.
            if (got < 0) throw IOException("the file ended early")
            at += got
        }
    }

    /** Trims the name and cuts it to [MAX_NAME] code points. */
    private fun clampName(name: String): String {
        val trimmed = name.trim()
        // Cutting by code points keeps surrogate pairs whole.
        if (trimmed.codePointCount(0, trimmed.length) <= MAX_NAME) return trimmed
        return trimmed.substring(0, trimmed.offsetByCodePoints(0, MAX_NAME))
    }

    private suspend fun runSend(id: String, outboxId: String, entry: OutboxEntry) {
        val result = try {
            send(outboxId, entry)
        } catch (e: CancellationException) {
            active.remove(id)
            throw e
        } catch (_: Exception) {
            TransferState.Failed
        }
        // Only now may a new send start.
        finish(entry.attachment.id, result)
    }

    private suspend fun send(outboxId: String, entry: OutboxEntry): TransferState {
        val attachment = entry.attachment
        val id = attachment.id
        set(id, TransferState.Uploading(0f))
        if (listGone(entry.listId)) {
            drop(outboxId)
            return TransferState.Lost
        }
        val cache = lists(entry.listId)

        if (entry.replace) {
            // The task already points at this file: the change went through before.
            val current = cache?.currentFileId(entry.taskId, attachment.id)
            if (current == attachment.fileId) {
                committedHere(outboxId, entry)
                _committed.tryEmit(entry.listId)
                return TransferState.Ready
            }
        }
        // Nothing is uploaded without a staged copy that matches the entry.
        if (!outbox.intact(outboxId, entry)) {
            drop(outboxId)
            return TransferState.Lost
        }
        val presence = cache?.taskPresence(entry.taskId)
        // A hidden task may come back, so the outbox entry is kept for a later send.
        if (presence == TaskPresence.Hidden) return TransferState.Failed
        if (presence == TaskPresence.Gone) {
            drop(outboxId)
            return TransferState.Lost
        }
        val relay = api(entry.listId) ?: return TransferState.Failed

        // There is one part per chunk plus one for a thumbnail. For example, 3 chunks and a
        // thumbnail give 4 parts, so each put adds 0.25.
        val totalParts = entry.chunkBytes.size + if (entry.thumbBytes != null) 1 else 0
        var sent = 0
        try {
            pushFile(relay, outboxId, entry) {
                sent += 1
                set(id, TransferState.Uploading(sent.toFloat() / totalParts))
            }
        } catch (e: FilesException) {
            val reason = when {
                // Storage-full (507) and too-large (413) refusals are final, so the staged copy is
                // dropped. Every other error keeps it.
                e.code == 507 && e.error == "list_full" -> UploadRefused.ListFull
                e.code == 507 && e.error == "server_full" -> UploadRefused.ServerFull
                e.code == 413 -> UploadRefused.TooBig
                else -> null
            }
            // Anything else: the outbox keeps the entry for a retry.
            if (reason == null) return TransferState.Failed
            drop(outboxId)
            return TransferState.Refused(reason)
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            return TransferState.Failed
        }

        // The file is already on the relay here. Without a list, the entry stays staged and a
        // later send resumes it.
        val tasks = cache ?: return TransferState.Failed
        try {
            val at = stamp()
            if (!entry.replace) tasks.addAttachment(entry.taskId, attachment, at)
            else tasks.replaceAttachmentFile(entry.taskId, attachment.id, attachment, at)
        } catch (e: CoreException) {
            if (e !is CoreException.NotFound) {
                drop(outboxId)
                return TransferState.Lost
            }
            // A hidden task may come back; anything else is gone for good.
            if (tasks.taskPresence(entry.taskId) == TaskPresence.Hidden) {
                return TransferState.Failed
            }
            drop(outboxId)
            return TransferState.Lost
        }
        committedHere(outboxId, entry)
        _committed.tryEmit(entry.listId)
        return TransferState.Ready
    }

    /**
     * Creates the file on the relay and drives it to finished, uploading what
     * the relay reports missing. [onPut] runs after each uploaded part.
     */
    private suspend fun pushFile(
        relay: FilesApi,
        outboxId: String,
        entry: OutboxEntry,
        onPut: () -> Unit,
    ) {
        val attachment = entry.attachment

        /** Creates the file and uploads every part, unless the relay already had it. */
        suspend fun createAndPutAll() {
            val reserved = attachment.thumbFileId
            val thumb = reserved?.let { it to (entry.thumbBytes ?: 0L) }
            val put = relay.create(attachment.fileId, entry.chunkBytes, thumb)
            // If created is false, the relay already had the file, and the finish rounds below
            // decide what is still missing.
            if (!put.created) return
            // Chunk URLs are matched to chunks by position, so the counts must agree.
            if (put.put.size != entry.chunkBytes.size) throw IOException("the relay sent the wrong number of URLs")
            putChunks(
                relay, outboxId,
                chunks = put.put.mapIndexed { index, url -> index to url }.toMap(),
                thumb = put.thumbPut,
                onPut = onPut,
            )
        }

        // 409: the file exists already; the rounds below fill in what it lacks.
        try {
            createAndPutAll()
        } catch (e: FilesException) {
            if (e.code != 409) throw e
        }

        // Each round either ends on Done, recreates a file the relay lost, or uploads the parts it
        // lists. After MAX_ROUNDS rounds without Done, the send fails and the outbox keeps the
        // entry.
        repeat(MAX_ROUNDS) {
            when (val finish = relay.finish(attachment.fileId)) {
                FinishResult.Done -> return
                FinishResult.NotFound -> createAndPutAll()
                is FinishResult.Missing -> {
                    val upload =
                        relay.urls(attachment.fileId, "put", finish.chunks, finish.thumb)
                    putChunks(
                        relay, outboxId,
                        chunks = finish.chunks.zip(upload.urls).toMap(),
                        thumb = upload.thumb,
                        onPut = onPut,
                    )
                }
            }
        }
        throw IOException("the relay would not finish the file")
    }

    private suspend fun putChunks(
        relay: FilesApi,
        outboxId: String,
        chunks: Map<Int, String>,
        thumb: String?,
        onPut: () -> Unit,
    ) {
        // One part at a time.
        for ((index, url) in chunks) {
            relay.put(url, outbox.readChunk(outboxId, index))
            onPut()
        }
        if (thumb != null) {
            relay.put(thumb, outbox.readThumb(outboxId))
            onPut()
        }
    }

    // The stamp is in whole seconds, in ISO-8601 text.
    private fun stamp() = now().truncatedTo(ChronoUnit.SECONDS).toString()

    override fun retry(attachmentId: String) {
        scope.launch(io) {
            val waiting = outbox.pending().firstOrNull { it.second.attachment.id == attachmentId }
            if (waiting == null) {
                // If there is no outbox entry and no upload running, there is nothing left to
                // send.
                if (attachmentId !in active) set(attachmentId, TransferState.Lost)
            } else {
                track(waiting.first, waiting.second)
                launchSend(waiting.first, waiting.second)
            }
        }
    }

    private fun launchSend(id: String, entry: OutboxEntry) {
        // At most one send runs per attachment id, and a second call is ignored.
        if (active.add(entry.attachment.id)) {
            set(entry.attachment.id, TransferState.Uploading(0f))
            scope.launch(io) { runSend(entry.attachment.id, id, entry) }
        }
    }

    override suspend fun open(listId: String, a: AttachmentInfo): OpenResult = withContext(io) {
        try {
            openInner(listId, a)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            set(a.id, TransferState.Failed)
            OpenResult.Failed
        }
    }

    private suspend fun openInner(listId: String, a: AttachmentInfo): OpenResult {
        sweepOpenFolder()
        if (!isFileId(a.fileId)) return gone(a)
        // The size and the chunk count must agree. For example, 9 MiB must come with exactly 3
        // chunks. Anything else is treated as gone.
        if (a.size > MAX_FILE_BYTES.toULong() || a.chunks != expectedChunks(a.size.toLong()).toULong()) {
            return gone(a)
        }
        val chunks = a.chunks.toInt()
        if (chunks < 1 || a.key.size != 32) return gone(a)
        // One download per file at a time.
        val mutex = downloads.computeIfAbsent(a.fileId) { Mutex() }
        mutex.withLock {
            // The check runs inside the lock, so a second opener finds the chunks the first one
            // fetched.
            if (!cache.complete(a.fileId, chunks)) {
                val relay = api(listId) ?: run {
                    set(a.id, TransferState.Failed)
                    return OpenResult.Failed
                }
                if (!download(relay, a, chunks)) return gone(a)
            }
        }
        cache.touch(a.fileId)
        val result = decrypt(a, chunks)
        if (result == null) {
            // Cached chunks that fail to decrypt or verify are dropped, so the next open fetches
            // them again.
            cache.drop(a.fileId)
            set(a.id, TransferState.Failed)
            return OpenResult.Failed
        }
        set(a.id, TransferState.Ready)
        return result
    }

    override suspend fun loadThumbnail(listId: String, a: AttachmentInfo): ByteArray? = withContext(io) {
        try {
            thumbnailInner(listId, a)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun thumbnailInner(listId: String, a: AttachmentInfo): ByteArray? {
        val thumbId = a.thumbFileId
        if (thumbId == null || !isFileId(thumbId) || !isFileId(a.fileId) || a.key.size != 32) return null
        val sealed = cache.thumb(a.fileId) ?: run {
            val relay = api(listId) ?: return null
            val url = try {
                relay.urls(a.fileId, "get", emptyList(), true).thumb
            } catch (e: FilesException) {
                // Only 404 means there is no thumbnail. Any other relay error is turned into null
                // by the caller.
                if (e.code != 404) throw e
                return null
            } ?: return null
            val fetched = relay.get(url) ?: return null
            cache.writeThumb(a.fileId, fetched)
            cache.evict(a.fileId)
            fetched
        }
        return try {
            crypto.open(a.key, ChunkPart.THUMBNAIL, 0, true, sealed)
        } catch (_: CoreException) {
            // A thumbnail that fails to open is removed from the cache, so it is fetched again
            // next time.
            cache.dropThumb(a.fileId)
            null
        }
    }

    private fun gone(a: AttachmentInfo): OpenResult {
        set(a.id, TransferState.Gone)
        return OpenResult.Gone
    }

    /** Fetches the chunks the cache lacks; false when the relay no longer has the file. */
    private suspend fun download(relay: FilesApi, a: AttachmentInfo, chunks: Int): Boolean {
        // Only chunks without a cached file are fetched.
        val missing = (0 until chunks).filter { cache.chunk(a.fileId, it)?.isFile != true }
        set(a.id, TransferState.Downloading(0f))

        suspend fun getUrls(): List<String>? =
            try {
                relay.urls(a.fileId, "get", missing, false).urls
            } catch (e: FilesException) {
                if (e.code != 404) throw e
                null
            }

        // A file marked for deletion is restored once before giving up.
        val urls = getUrls()
            ?: (if (relay.restore(a.fileId)) getUrls() else null)
            ?: return false
        // URLs are matched to the missing indices by position.
        if (urls.size != missing.size) throw IOException("the relay sent the wrong number of URLs")
        for ((i, index) in missing.withIndex()) {
            val bytes = relay.get(urls[i]) ?: return false
            cache.write(a.fileId, index, bytes)
            set(a.id, TransferState.Downloading((i + 1).toFloat() / missing.size))
        }
        cache.evict(a.fileId)
        return true
    }

    /**
     * Decrypts the cached chunks, into memory for text and small images, else
     * into a file under [openRoot]. Returns null when a chunk does not decrypt
     * or the result does not match the size and digest.
     */
    private fun decrypt(a: AttachmentInfo, chunks: Int): OpenResult? {
        // Text and images of at most 20 MiB are decrypted into memory. Everything else goes to a
        // file.
        val inMemory = (a.kind == AttachmentKind.TEXT || a.mediaType.startsWith("image/")) &&
            a.size.toLong() <= MAX_IN_MEMORY
        val digest = MessageDigest.getInstance("SHA-256")
        val memory = if (inMemory) ByteArrayOutputStream() else null
        var file: File? = null
        var out: FileOutputStream? = null
        try {
            if (!inMemory) {
                // Each opened copy gets its own random folder, so two attachments with the same
                // name never collide.
                val folder = File(openRoot, UUID.randomUUID().toString())
                folder.mkdirs()
                file = File(folder, safeName(a.name))
                out = FileOutputStream(file)
                // A sweep is scheduled one minute past the maximum age, so this copy is removed
                // even if nothing else sweeps.
                sweepOpenFolderLater()
            }
            var total = 0L
            for (index in 0 until chunks) {
                val sealed = cache.chunk(a.fileId, index)!!.readBytes()
                val plain = try {
                    crypto.open(a.key, ChunkPart.FILE, index, index == chunks - 1, sealed)
                } catch (_: CoreException) {
                    null
                } ?: run {
                    // A chunk that does not open, by failure or by a null answer, ends the open.
                    file?.parentFile?.deleteRecursively()
                    return null
                }

                digest.update(plain)
                total += plain.size
                (memory ?: out)!!.write(plain)
            }
            out?.close()
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            // The length and the SHA-256 must both match the attachment before the result is
            // returned.
            if (total.toULong() == a.size && hex == a.sha256) {
                return if (memory != null) OpenResult.Bytes(memory.toByteArray()) else OpenResult.File(file!!)
            }
            file?.parentFile?.deleteRecursively()
            return null
        } catch (e: IOException) {
            file?.parentFile?.deleteRecursively()
            throw e
        } finally {
            // A second close after the one above is harmless, and any failure here is ignored.
            runCatching { out?.close() }
        }
    }

    /** Deletes opened copies older than [OPEN_MAX_AGE_MS]. */
    private fun sweepOpenFolder() {
        // Copies last modified more than an hour ago are deleted.
        val cutoff = now().toEpochMilli() - OPEN_MAX_AGE_MS
        openRoot.listFiles()
            ?.filter { it.lastModified() < cutoff }
            ?.forEach { it.deleteRecursively() }
    }

    private fun sweepOpenFolderLater() {
        scope.launch(io) {
            delay(OPEN_MAX_AGE_MS + 60_000L)
            sweepOpenFolder()
        }
    }

    /** Runs [sweepNow] in the background, once per list at a time. */
    fun sweep(listId: String) {
        if (!sweeping.add(listId)) return
        scope.launch(io) {
            try {
                sweepNow(listId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            } finally {
                sweeping.remove(listId)
            }
        }
    }

    /** Deletes the relay files the list no longer uses, at most once a day per list. */
    suspend fun sweepNow(listId: String) {
        val at = now()
        val last = lastSweep[listId]
        // For example, a sweep 23 hours after the last one is skipped.
        if (last != null && ChronoUnit.HOURS.between(last, at) < 24L) return
        val relay = api(listId) ?: return
        val port = lists(listId) ?: return
        val files = relay.list()
        val doomed = port.filesToSweep(files, stamp())
        // This is recorded before deleting, so failed deletes wait a day. A failure while listing
        // leaves it unset, so the next call tries again.
        lastSweep[listId] = at
        for (fileId in doomed) {
            // Only ids that pass isFileId are sent to the relay.
            if (!isFileId(fileId)) continue
            try {
                relay.delete(fileId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        const val CHUNK_BYTES = 4L * 1024 * 1024
        const val MAX_FILE_BYTES = 100L * 1024 * 1024
        const val MAX_IN_MEMORY = 20L * 1024 * 1024
        const val MAX_NAME = 200
        const val MAX_ROUNDS = 4
        const val MAX_TEXT_BYTES = 1024L * 1024
        const val OPEN_MAX_AGE_MS = 60L * 60 * 1000
        const val TEXT_TYPE = "text/plain"

        /**
         * For example, 0 bytes gives 1 chunk, 4 MiB gives 1 chunk, and 4 MiB plus 1 byte gives 2
         * chunks.
         */
        fun expectedChunks(size: Long): Long = maxOf(1L, (size + CHUNK_BYTES - 1) / CHUNK_BYTES)

        /** A file name without path separators, control characters or leading and trailing dots. */
        fun safeName(name: String): String {
            // Backslash, slash and U+0000 to U+001F are removed, then "..". For example,
            // "../a.txt" becomes "a.txt", and ".." becomes "file".
            val cleaned = name
                .replace(Regex("[\\\\/\\u0000-\\u001f]"), "")
                .replace("..", "")
                .trim()
                .trim('.')
                .take(MAX_NAME)
            return cleaned.ifBlank { "file" }
        }
    }
}
