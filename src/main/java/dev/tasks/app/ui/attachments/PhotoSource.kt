package dev.tasks.app.ui.attachments

import java.io.File

/**
 * Where a photo's image bytes live: in memory or on disk. [export] maps it to
 * the matching [ExportSource] variant.
 */
internal sealed interface PhotoSource {
    /**
     * The when is exhaustive over the sealed variants, so adding a variant fails to compile until
     * it is mapped here.
     */
    fun export(): ExportSource = when (this) {
        is InMemory -> ExportSource.Bytes(bytes)
        is OnDisk -> ExportSource.OnDisk(file)
    }

    class InMemory(val bytes: ByteArray) : PhotoSource
    class OnDisk(val file: File) : PhotoSource
}
