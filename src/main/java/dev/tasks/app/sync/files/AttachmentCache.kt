package dev.tasks.app.sync.files

import java.io.File
import java.io.IOException

/**
 * Sealed attachment chunks plus the decrypted photo thumbnails, one directory per file id under [root].
 *
 * Each file's chunks are stored as numbered entries in its directory, with its thumbnail beside them. Eviction
 * keeps the total size of all directories under [limitBytes], dropping the least recently modified first.
 */
class AttachmentCache(private val root: File, private val limitBytes: Long = DEFAULT_LIMIT) {

    /**
     * Null for any id that isFileId rejects; every accessor below goes through this, so such ids
     * touch no file.
     */
    fun dir(fileId: String): File? = fileId.takeIf(::isFileId)?.let { File(root, it) }

    /**
     * Chunks are named by decimal index: chunk 3 lives at the file's directory plus "3".
     */
    fun chunk(fileId: String, index: Int): File? = dir(fileId)?.let { File(it, index.toString()) }

    /** True once every one of `chunks` is present. */
    fun complete(fileId: String, chunks: Int): Boolean =
        (0 until chunks).all { chunk(fileId, it)?.isFile == true }

    @Throws(IOException::class)
    fun write(fileId: String, index: Int, bytes: ByteArray) {
        writeAtomic(chunk(fileId, index) ?: throw IOException("bad file id"), bytes)
    }

    /** Marks the file as recently used: this is what eviction orders by. */
    fun touch(fileId: String) {
        dir(fileId)?.takeIf { it.isDirectory }?.setLastModified(System.currentTimeMillis())
    }

    /** Remove ONE file's directory. */
    fun drop(fileId: String) {
        dir(fileId)?.deleteRecursively()
    }

    /** Deletes the least recently modified files until the total fits the limit, never the one named [keep]. */
    fun evict(keep: String? = null) {
        // A missing or unlistable root makes eviction a no-op.
        val dirs = root.listFiles { f -> f.isDirectory && isFileId(f.name) }?.toMutableList() ?: return
        var total = dirs.sumOf(::size)
        // Oldest first; the loop stops once the running total fits, so newer files survive.
        for (d in dirs.sortedBy { it.lastModified() }) {
            if (total <= limitBytes) break
            // The kept file still counts toward the total, so the cache can stay over the limit.
            if (d.name == keep) continue
            total -= size(d)
            d.deleteRecursively()
        }
    }

    // ---- thumbnails ----------------------------------------------------------------------------------------------

    /** Null until the thumbnail has been written. It lives beside the chunks so eviction already accounts for it. */
    fun thumb(fileId: String): ByteArray? = dir(fileId)?.let { File(it, "thumb") }?.takeIf(File::isFile)?.readBytes()

    fun writeThumb(fileId: String, bytes: ByteArray) {
        writeAtomic(File(dir(fileId) ?: throw IOException("bad file id"), "thumb"), bytes)
    }

    /**
     * Deleting an absent thumbnail does nothing.
     */
    fun dropThumb(fileId: String) {
        dir(fileId)?.let { File(it, "thumb") }?.delete()
    }

    /**
     * Only direct children are summed.
     */
    private fun size(dir: File): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L

    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    companion object {
        /** Default eviction bound, in bytes. */
        const val DEFAULT_LIMIT = 500L * 1024 * 1024
    }
}
