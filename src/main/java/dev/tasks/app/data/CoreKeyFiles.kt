package dev.tasks.app.data

import java.io.File
import uniffi.tasks_core.readKeyFile
import uniffi.tasks_core.writeKeyFile

/** [KeyFiles] over the core's key file under [dir]. */
class CoreKeyFiles(private val dir: File) : KeyFiles {
    override fun read(): ByteArray? = readKeyFile(dir.path)

    override fun write(bytes: ByteArray) = writeKeyFile(dir.path, bytes)
}
