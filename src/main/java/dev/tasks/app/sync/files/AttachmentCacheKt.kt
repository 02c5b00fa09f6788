@file:JvmName("AttachmentCacheKt")

package dev.tasks.app.sync.files

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Write `bytes` so a reader sees either the old file or the new one: into a sibling `.tmp`, synced to disk, then
 * renamed over the target. If the rename fails the `.tmp` is deleted and an [IOException] is thrown.
 */
@Throws(IOException::class)
internal fun writeAtomic(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs()
    // The temp file is a sibling so the rename stays inside one directory.
    val tmp = File(file.parentFile, "${file.name}.tmp")
    FileOutputStream(tmp).use {
        it.write(bytes)
        // Synced before the rename, so the target never points at unflushed bytes.
        it.fd.sync()
    }
    if (!tmp.renameTo(file)) {
        tmp.delete()
        throw IOException("could not write ${file.name}")
    }
}
