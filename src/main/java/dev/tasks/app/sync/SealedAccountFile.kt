package dev.tasks.app.sync

import dev.tasks.app.data.AndroidKeyVault
import dev.tasks.app.data.KeyVault
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.logging.Logger
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Archivo de cuenta sellado con [KeyVault]; si no existe o no se abre,
 * se lee como diario vacío. Todo acceso corre en [Dispatchers.IO].
 */
class SealedAccountFile(
    private val file: File,
    private val keys: KeyVault = AndroidKeyVault
) : AccountFile {

    override suspend fun read(): AccountJournal = withContext(Dispatchers.IO) {
        // A missing path or a directory reads as an empty journal, not as an error.
        if (!file.isFile) return@withContext AccountJournal()
        val inProgress = keys.unwrap(file.readBytes())
        // A blob that does not unwrap is also read as empty, so its contents are dropped with only
        // a log line.
        if (inProgress == null) {
            LOG.warning("account file does not open; read as empty")
            return@withContext AccountJournal()
        }
        JournalCodec.decode(String(inProgress, Charsets.UTF_8))
    }

    override suspend fun write(journal: AccountJournal) = withContext(Dispatchers.IO) {
        // An empty journal is stored by deleting the file, since a missing file already reads back
        // as empty.
        if (journal == AccountJournal()) {
            file.delete()
            return@withContext
        }
        // Writing next to the target and then renaming leaves either the old file or the complete
        // new one.
        val temporary = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(temporary).use { output ->
            output.write(keys.wrap(JournalCodec.encode(journal).toByteArray(Charsets.UTF_8)))
            output.fd.sync() // dato real en el disco antes del cambio de nombre
        }
        // If the rename fails, the old file is kept. The next write replaces the leftover ".tmp"
        // file.
        if (!temporary.renameTo(file)) {
            throw IOException("account file not saved")
        }
    }

    private companion object {
        val LOG: Logger = Logger.getLogger("SealedAccountFile")
    }
}
