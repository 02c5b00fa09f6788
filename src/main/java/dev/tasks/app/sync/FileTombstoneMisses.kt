package dev.tasks.app.sync

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Persists the single outstanding tombstone miss (its group and the time it was first missed)
 * in one file, written through a tmp file and a rename.
 */
class FileTombstoneMisses(private val file: File, private val clock: () -> Long = System::currentTimeMillis) :
    TombstoneMisses {

    /**
     * The mutex keeps the read-then-write in missing and found from interleaving, so a check and
     * its rename act on the same file state.
     */
    private val lock = Mutex()

    /**
     * A missing or unreadable file, a blank group or a non-numeric time all read as no miss.
     */
    private fun read(): Pair<String, Long>? = try {
        val lines = if (file.exists()) file.readLines() else emptyList()
        val group = lines.getOrNull(0)?.trim().orEmpty()
        val missedAt = lines.getOrNull(1)?.trim()?.toLongOrNull()
        if (group.isEmpty() || missedAt == null) null else group to missedAt
    } catch (e: IOException) {
        null
    }

    /**
     * Null unless the stored miss belongs to this group.
     */
    override suspend fun since(group: String): Long? = lock.withLock {
        withContext(Dispatchers.IO) { read()?.takeIf { it.first == group }?.second }
    }

    override suspend fun missing(group: String) {
        lock.withLock {
            withContext(Dispatchers.IO) {
                if (read()?.first == group) return@withContext  // the earliest miss of the group stays
                file.parentFile?.mkdirs()
                val tmp = File("${file.path}.tmp")
                tmp.writeText("$group\n${clock()}\n")
                // The temp file replaces the old file whole, so a reader sees either the old or
                // the new miss.
                if (!tmp.renameTo(file)) {  // fall back to delete, then rename
                    file.delete()
                    tmp.renameTo(file)
                }
            }
        }
    }

    /**
     * A miss recorded for another group is left in place.
     */
    override suspend fun found(group: String) {
        lock.withLock {
            withContext(Dispatchers.IO) {
                if (read()?.first == group) file.delete()
            }
        }
    }

    companion object {
        const val NAME = "deletion-misses"
    }
}
