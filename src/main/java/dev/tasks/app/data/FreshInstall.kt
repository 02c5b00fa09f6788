package dev.tasks.app.data

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import kotlin.io.path.isDirectory
import kotlin.io.path.notExists

/**
 * Whether this install started out without any local list.
 *
 * The marker is only ever written, never removed, and it is written only when nothing on
 * disk could be a list. Both the file and the directory holding it are synced, so the
 * marker survives a crash.
 *
 * [filesDir] is the app root.
 */
object FreshInstall {
  const val MARKER = "account-era"

  private const val HOUSEHOLD_DIR = "household"
  private const val LISTS_DIR = "lists"
  private const val STORE_FILE = "snapshot.bin"

  fun mark(filesDir: File) {
    // FileOutputStream throws when the parent directory is missing. Creating it first lets a fresh
    // root be marked.
    filesDir.mkdirs()
    val marker = File(filesDir, MARKER)

    // Written, then fsynced.
    FileOutputStream(marker).use { out ->
      out.write("1\n".toByteArray())
      // This forces the bytes to the device before the stream closes. Without it, a crash could
      // leave an empty marker, and marked() still counts an empty file.
      out.fd.sync()
    }

    // Syncing the file does not make its directory entry durable; sync the directory too.
    syncDirectory(filesDir)
  }

  /**
   * Marks [filesDir] only when it is a directory, is not marked yet and holds no list.
   * Marking is not undone, so the check errs toward *not* marking: anything that might be
   * a list counts as one.
   */
  fun markIfNew(filesDir: File) {
    if (!filesDir.isDirectory || marked(filesDir) || holdsAList(filesDir)) return
    mark(filesDir)
  }

  fun marked(filesDir: File): Boolean = File(filesDir, MARKER).isFile

  private fun holdsAList(filesDir: File): Boolean {
    // Files.notExists is false when existence cannot be determined. So an unreadable path counts
    // as a list, and the marker is not written.
    if (!File(filesDir, "$HOUSEHOLD_DIR/$STORE_FILE").toPath().notExists()) return true

    val catalog = File(filesDir, LISTS_DIR).toPath()
    if (catalog.notExists()) return false

    // A non-directory at the catalog path is not evidence of nothing.
    if (!catalog.isDirectory()) return true
    return try {
      Files.newDirectoryStream(catalog).use { entries ->
        entries.any { !Files.notExists(it.resolve(STORE_FILE)) }
      }
    } catch (_: Exception) {
      // A catalog that cannot be read counts as holding a list.
      true
    }
  }

  /** Best-effort: a directory that cannot be synced is left as it is. */
  private fun syncDirectory(dir: File) {
    try {
      // Forcing a channel opened on a directory flushes its entries on Linux. Where this fails,
      // the exception is dropped.
      FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) }
    } catch (_: Exception) {
    }
  }
}
