package dev.tasks.app.ui.attachments

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Content to export: either in-memory bytes or a file on disk.
 */
sealed interface ExportSource {
    /** Throws [FileNotFoundException] if the file is missing. */
    @Throws(FileNotFoundException::class)
    fun open(): InputStream

    /**
     * Each open() gives a fresh stream from the array's start, so it can be opened repeatedly.
     */
    class Bytes(val bytes: ByteArray) : ExportSource {
        override fun open(): InputStream = bytes.inputStream()
    }

    /**
     * The file is read only when open() runs, not at construction.
     */
    class OnDisk(val file: File) : ExportSource {
        @Throws(FileNotFoundException::class)
        override fun open(): InputStream = file.inputStream()
    }
}
