package dev.tasks.app.sync.files

import dev.tasks.app.data.KeyVault
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import uniffi.tasks_core.AttachmentKind
import uniffi.tasks_core.NewAttachment

/**
 * The on-disk outbox. Sealed chunks and thumbnails of an upload stay here until
 * the upload is deleted, and sealed attach intents stay here until they're
 * deleted.
 *
 * An upload's chunks and its entry are staged in a sibling directory and
 * renamed into place together, so a crash mid-write leaves no half-built
 * upload in the outbox.
 */
class Outbox(private val root: File, private val vault: KeyVault) {
    fun dir(id: String): File? = if (isFileId(id)) File(root, id) else null

    // --- Staging, then the atomic commit -----------------------------------

    private fun staging(id: String): File {
        if (!isFileId(id)) throw IOException("bad id")
        return File(root, STAGING + id)
    }

    private fun final(id: String): File = dir(id) ?: throw IOException("bad id")

    /** Write one sealed chunk into the id's staging directory. */
    fun stageChunk(id: String, index: Int, sealed: ByteArray) =
        writeAtomic(File(staging(id), "chunk-$index"), sealed)

    /** Write the sealed thumbnail into the id's staging directory. */
    fun stageThumb(id: String, sealed: ByteArray) =
        writeAtomic(File(staging(id), "thumb"), sealed)

    /**
     * Write the sealed entry and rename the upload into the outbox as one step
     * — nothing becomes visible in the outbox until every chunk and the entry
     * all are. The entry's per-chunk sizes are what `intact` checks, so the
     * chunks must already be staged when this is called.
     */
    fun commit(id: String, entry: OutboxEntry) {
        // The entry is written last, after the chunks, and sealed with the vault; `read` tells
        // "can't unwrap" (kept) apart from "can't decode" (deleted).
        writeAtomic(File(staging(id), "entry.bin"), vault.wrap(encode(entry)))
        // If the rename fails, the staging directory stays behind; `clearDebris` removes it once
        // the id is no longer in `live`.
        if (!staging(id).renameTo(final(id))) {
            throw IOException("could not commit the upload")
        }
    }

    /** Throw away whatever staging left behind for an id. */
    fun discardStaging(id: String) {
        staging(id).deleteRecursively()
    }

    /** Read a committed upload's sealed chunk. */
    fun readChunk(id: String, index: Int): ByteArray =
        File(final(id), "chunk-$index").readBytes()

    /** Read a committed upload's sealed thumbnail. */
    fun readThumb(id: String): ByteArray =
        File(final(id), "thumb").readBytes()

    /** Whether every chunk and the thumbnail are present at their entry sizes. */
    fun intact(id: String, entry: OutboxEntry): Boolean {
        val d = dir(id) ?: return false
        for (index in entry.chunkBytes.indices) {
            // `length()` is 0 for a missing file, so a missing chunk only passes if its expected
            // size is 0.
            if (File(d, "chunk-$index").length() != entry.chunkBytes[index].toLong()) return false
        }
        entry.thumbBytes?.let { expected ->
            if (File(d, "thumb").length() != expected) return false
        }
        return true
    }

    /** The entry, or `null` if there isn't one or it can't be read. */
    fun readEntry(id: String): OutboxEntry? = (read(id) as? EntryRead.Ok)?.entry

    /** Remove an upload that's finished or abandoned. */
    fun delete(id: String) {
        // A bad id gives no directory, so nothing is deleted.
        dir(id)?.deleteRecursively()
    }

    // --- The committed marker ----------------------------------------------

    /** Record that an upload's object is on the server and its local data can be dropped. */
    fun markCommitted(id: String) = writeAtomic(File(final(id), COMMITTED), ByteArray(0))

    /** Whether an upload has been marked committed. */
    fun isCommitted(id: String): Boolean =
        dir(id)?.let { File(it, COMMITTED).isFile } ?: false

    /** Uploads with data still to push, sorted by id. */
    fun pending(): List<Pair<String, OutboxEntry>> = entries().filter { !isCommitted(it.first) }

    /** Uploads whose object is on the server but whose data hasn't been removed. */
    fun committed(): List<Pair<String, OutboxEntry>> = entries().filter { isCommitted(it.first) }

    private fun entries(): List<Pair<String, OutboxEntry>> {
        // `listFiles` returns null on an I/O error; that is treated as an empty outbox.
        val dirs = root.listFiles { f -> f.isDirectory && isFileId(f.name) } ?: return emptyList()
        // Entries that are locked or damaged are left out, so they show in neither `pending` nor
        // `committed`.
        return dirs.sortedBy { it.name }.mapNotNull { d -> readEntry(d.name)?.let { d.name to it } }
    }

    // --- Attach intents ----------------------------------------------------

    private fun intentFile(attachmentId: String): File {
        if (!isFileId(attachmentId)) throw IOException("bad id")
        return File(root, INTENT + attachmentId)
    }

    /** Persist a sealed intent; a failed write is thrown to the caller. */
    fun writeIntent(i: AttachIntent) = writeAtomic(intentFile(i.attachmentId), vault.wrap(encodeIntent(i)))

    /** Discard an intent. Best-effort: a bad id or a failed delete is ignored. */
    fun deleteIntent(attachmentId: String) {
        if (isFileId(attachmentId)) intentFile(attachmentId).delete()
    }

    /**
     * Stored intents, sorted by file name. An intent that unwraps but can't be
     * decoded, or names another attachment than its file, is deleted; one that
     * can't be unwrapped is skipped and kept.
     */
    fun intents(): List<AttachIntent> =
        (root.listFiles { f -> f.isFile && f.name.startsWith(INTENT) && isFileId(f.name.removePrefix(INTENT)) }
            ?: emptyArray())

            .sortedBy { it.name }
            .mapNotNull { f ->
                val plain = (try { vault.unwrap(f.readBytes()) } catch (e: Exception) { null })
                    ?: return@mapNotNull null
                val intent = (try { decodeIntent(plain) } catch (e: Exception) { null })
                    ?.takeIf { it.attachmentId == f.name.removePrefix(INTENT) }
                if (intent == null) f.delete()
                intent
            }

    /**
     * The field order here must match `decodeIntent`.
     */
    private fun encodeIntent(i: AttachIntent): ByteArray = ByteArrayOutputStream().also {
        DataOutputStream(it).use { out ->
            out.writeByte(INTENT_VERSION)
            out.text(i.listId)
            out.text(i.taskId)
            out.text(i.attachmentId)
            out.text(i.name)
            out.text(i.mediaType)
            out.writeLong(i.startedAtMs)
        }
    }.toByteArray()

    private fun decodeIntent(bytes: ByteArray): AttachIntent? = DataInputStream(ByteArrayInputStream(bytes)).use { ins ->
        if (ins.readByte().toInt() != INTENT_VERSION) return null
        AttachIntent(ins.text(), ins.text(), ins.text(), ins.text(), ins.text(), ins.readLong())
    }

    // --- Debris ---------------------------------------------------------------

    /**
     * Drop staging directories that aren't [live] and upload directories whose
     * entry is missing or can't be decoded. Entries the key can't unwrap aren't
     * touched: those are real uploads that need to resume when the key is next
     * available.
     */
    fun clearDebris(live: Set<String>) {
        for (f in root.listFiles().orEmpty()) {
            val garbage = when {
                // Any name with the staging prefix counts, whether it is a file or a directory.
                f.name.startsWith(STAGING) -> f.name.removePrefix(STAGING) !in live
                isFileId(f.name) && f.isDirectory -> read(f.name) is EntryRead.Damaged
                else -> continue
            }
            if (garbage) f.deleteRecursively()
        }
    }

    // --- The entry's own format -----------------------------------------------

    private fun encode(e: OutboxEntry): ByteArray = ByteArrayOutputStream().also {
        DataOutputStream(it).use { out ->
            out.writeByte(VERSION)
            out.text(e.listId)
            out.text(e.taskId)
            out.writeBoolean(e.replace)
            val a = e.attachment
            out.text(a.id); out.text(a.name); out.text(a.mediaType)
            // ULong goes through Long by its bit pattern, so values above Long.MAX_VALUE still
            // round-trip.
            out.writeLong(a.size.toLong())
            out.text(a.sha256); out.writeInt(a.key.size); out.write(a.key)
            out.text(a.fileId); out.writeLong(a.chunks.toLong())
            out.text(a.thumbFileId ?: "")
            out.writeByte(if (a.kind == AttachmentKind.TEXT) 1 else 0)
            out.writeInt(e.chunkBytes.size)
            for (b in e.chunkBytes) out.writeLong(b)
            out.writeLong(e.thumbBytes ?: -1L)
        }
    }.toByteArray()

    /**
     * Fields are read in exactly the order `encode` writes them. Changing VERSION makes every
     * older entry Damaged, and so removable as debris.
     */
    private fun decode(bytes: ByteArray): OutboxEntry? = DataInputStream(ByteArrayInputStream(bytes)).use { ins ->
        if (ins.readByte().toInt() != VERSION) return null
        val listId = ins.text()
        val taskId = ins.text()
        val replace = ins.readBoolean()
        val id = ins.text(); val name = ins.text(); val mediaType = ins.text()
        val size = ins.readLong().toULong()
        val sha256 = ins.text()
        // Length prefixes are bounded before allocating, so a corrupt count such as 2147483647
        // fails the `require` instead of trying to allocate about 2 GB.
        val key = ByteArray(ins.readInt().also { require(it in 0..64) }).also { ins.readFully(it) }
        val fileId = ins.text()
        val chunks = ins.readLong().toULong()
        // A null thumbFileId is stored as "", so an empty thumbFileId reads back as null.
        val thumbFileId = ins.text().ifEmpty { null }
        // Only 1 means TEXT; any other byte decodes as FILE.
        val kind = if (ins.readByte().toInt() == 1) AttachmentKind.TEXT else AttachmentKind.FILE
        // A decoded entry always has between 1 and 1000 chunk sizes.
        val chunkBytes = List(ins.readInt().also { require(it in 1..1000) }) { ins.readLong() }
        // -1 means no thumbnail; any negative value reads back as null.
        val thumbBytes = ins.readLong().takeIf { it >= 0 }
        OutboxEntry(
            listId, taskId, replace,
            NewAttachment(id, name, mediaType, size, sha256, key, fileId, chunks, thumbFileId, kind),
            chunkBytes, thumbBytes,
        )
    }

    private fun DataOutputStream.text(s: String) {
        // The prefix counts encoded bytes, not characters: "é" becomes 2 bytes after a length of
        // 2.
        val b = s.toByteArray()
        writeInt(b.size)
        write(b)
    }

    private fun DataInputStream.text(): String = ByteArray(readInt().also { require(it in 0..4096) })
        .also { readFully(it) }.decodeToString()

    private fun read(id: String): EntryRead {
        val d = dir(id) ?: return EntryRead.Damaged
        val file = File(d, "entry.bin")
        if (!file.isFile) return EntryRead.Damaged
        // An unwrap that throws or returns null counts as Locked, not Damaged, so `clearDebris`
        // keeps the upload for when the key is available again.
        val plain = (try { vault.unwrap(file.readBytes()) } catch (e: Exception) { null }) ?: return EntryRead.Locked
        // A failed `require`, a short read or a version mismatch all land here as Damaged, and
        // that upload directory is removed by `clearDebris`.
        val entry = try { decode(plain) } catch (e: Exception) { return EntryRead.Damaged }
        return if (entry != null) EntryRead.Ok(entry) else EntryRead.Damaged
    }

    private sealed interface EntryRead {
        class Ok(val entry: OutboxEntry): EntryRead
        data object Locked: EntryRead
        data object Damaged: EntryRead
    }

    private companion object {
        const val COMMITTED = "committed"
        const val INTENT = ".intent-"
        const val INTENT_VERSION = 1
        const val STAGING = ".staging-"
        const val VERSION = 1
    }
}
