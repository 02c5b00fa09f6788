package dev.tasks.app.ui.attachments

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How long a shared copy survives before its folder is swept from the cache. */
const val ShareKeepMs = 60 * 60 * 1_000L

/** Runs the share-copy delays. */
private val shareCleanup = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * All-or-nothing publication of an export: writes into [made], then requires
 * [publish] to report success. Any failure deletes [made] and rethrows the
 * original error.
 */
internal fun <U : Any> saveAtomically(
    made: U?,
    write: (U) -> Unit,
    publish: (U) -> Boolean,
    delete: (U) -> Unit,
) {
    // A null target throws before the try, so there is nothing to delete.
    made ?: error("nothing to write to")
    try {
        write(made)
        // A false result becomes an IllegalStateException, so it takes the same delete path as a
        // failed write.
        check(publish(made)) { "not published" }
    } catch (failure: Exception) {
        try {
            delete(made)
        } catch (_: Exception) {
            // The original failure is the one to report.
        }
        // The caller sees the write or publish error, never one from the delete.
        throw failure
    }
}

/**
 * Keeps the real name and adds the extension a viewer keys on. Path separators
 * and control characters become underscores.
 */
internal fun exportName(name: String, mediaType: String): String {
    // Cleaning comes before the length cut, so "a/b" becomes "a_b", ".hidden" becomes "hidden",
    // and a blank name becomes "Attachment".
    val safe = name.map { if (it in "/\\" || it.code < 0x20 || it.code == 0x7f) '_' else it }
        .joinToString("").trim().trimStart('.').ifEmpty { "Attachment" }.take(120)
    // Only the last space-separated word is checked, so "Report v1.2 final" still gets an
    // extension while "notes.md" is kept as is.
    if (safe.substringAfterLast(' ').contains('.')) return safe

    // Parameters are dropped, so "text/plain; charset=utf-8" looks up "text/plain".
    val media = mediaType.substringBefore(';').trim().lowercase(Locale.ROOT)
    // Types Android's MIME table may not map get their usual extensions here.
    val extension = when (media) {
        "text/markdown" -> "md"
        "text/plain" -> "txt"
        else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(media)
    }
    // An unknown type leaves the name unchanged rather than adding a bare dot.
    return if (extension.isNullOrEmpty()) safe else "$safe.$extension"
}

/** The type without parameters a file provider will accept. */
private fun mimeOf(mediaType: String): String =
    mediaType.substringBefore(';').trim().ifEmpty { "application/octet-stream" }

/** Whether this file belongs in Pictures rather than Downloads. */
fun isPicture(mediaType: String): Boolean =
    mimeOf(mediaType).lowercase(Locale.ROOT).startsWith("image/")

/** Copies a source to a share-scoped provider URI and builds a chooser intent. */
fun shareIntent(context: Context, source: ExportSource, name: String, mediaType: String): Intent {
    // Each share gets its own folder, so a re-share never overwrites an earlier copy.
    val folder = File(File(context.cacheDir, "open"), "share-${UUID.randomUUID()}")
    val uri = try {
        // The UUID folder is new, so false here means it could not be created.
        check(folder.mkdirs()) { "no folder" }
        val file = File(folder, exportName(name, mediaType))
        source.open().use { input -> file.outputStream().use { input.copyTo(it) } }
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    } catch (failure: Exception) {
        // Removes a partial copy so a failed share leaves nothing in the cache.
        folder.deleteRecursively()
        throw failure
    }
    // The copy is swept once the receiver has had time to read it.
    shareCleanup.launch {
        // This runs in a process-wide scope, so leaving the screen does not cancel the sweep.
        delay(ShareKeepMs)
        folder.deleteRecursively()
    }
    val intent = Intent(Intent.ACTION_SEND)
        .setType(mimeOf(mediaType))
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // ClipData carries the read grant along with the stream.
    intent.clipData = ClipData.newRawUri(exportName(name, mediaType), uri)
    // The chooser intent needs the grant flag too, or the chosen app may be refused the URI.
    return Intent.createChooser(intent, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/**
 * Writes the attachment straight into the shared `Downloads` (or, for a picture,
 * `Pictures/Kromba`) collection.
 *
 * Returns the confirmation text naming where the file went.
 */
fun saveToMediaStore(
    context: Context,
    source: ExportSource,
    name: String,
    mediaType: String,
): String {
    val picture = isPicture(mediaType)
    val collection = if (picture) {
        // The caller only reaches this from Android 10, where this volume name and RELATIVE_PATH
        // are available.
        MediaStore.Images.Media.getContentUri("external_primary")
    } else {
        MediaStore.Downloads.getContentUri("external_primary")
    }
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, exportName(name, mediaType))
        put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(mediaType))
        put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            if (picture) "${Environment.DIRECTORY_PICTURES}/Kromba" else Environment.DIRECTORY_DOWNLOADS,
        )
        // Hidden from other apps until the bytes are complete.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val resolver = context.contentResolver
    saveAtomically(
        made = resolver.insert(collection, values),
        write = { uri -> resolver.openOutputStream(uri)?.use { out ->
            source.open().use { input -> input.copyTo(out) }
        } ?: error("no stream") },
        publish = { uri ->
            resolver.update(uri, ContentValues().apply {
                // Exactly one updated row means this entry is now visible.
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }, null, null) == 1
        },
        delete = { uri -> resolver.delete(uri, null, null) },
    )
    return if (picture) "Saved to Pictures" else "Saved to Downloads"
}

/** The single visible reason a background attachment action failed. */
const val SaveFailedText = "Couldn't save it."
const val ShareFailedText = "Couldn't share it."
const val SavedText = "Saved"
const val SavedToPicturesText = "Saved to Pictures"
const val SavedToDownloadsText = "Saved to Downloads"

/**
 * Remembers the share and save actions for a file attachment.
 *
 * From Android 10 on, saving writes into the shared MediaStore collections;
 * older versions go through the document picker.
 */
@Composable
fun rememberExporter(name: String, mediaType: String, source: ExportSource): Exporter {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // One operation at a time.
    var busy by remember { mutableStateOf(false) }

    fun say(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    // Runs [block] in the background unless another action is still busy;
    // any failure other than cancellation is reported as [failed].
    fun run(failed: String, block: suspend () -> Unit) {
        // Taps while busy are dropped, not queued.
        if (busy) return
        busy = true
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is not shown as a failure, and the finally block
                // still clears busy.
                throw cancelled
            } catch (_: Exception) {
                say(failed)
            } finally {
                busy = false
            }
        }
    }

    val make = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(mimeOf(mediaType)),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        run(SaveFailedText) {
            withContext(Dispatchers.IO) {
                // The picker has already created the document, so a failed copy
                // deletes it rather than leave a partial file behind.
                saveAtomically(
                    made = uri,
                    write = { created -> context.contentResolver.openOutputStream(created)?.use { out ->
                        source.open().use { input -> input.copyTo(out) }
                    } ?: error("no stream") },
                    // Nothing further to publish once the bytes are written.
                    publish = { true },
                    delete = { partial ->
                        DocumentsContract.deleteDocument(context.contentResolver, partial)
                    },
                )
            }
            // Shown only after saveAtomically returns, that is, once the copy is complete.
            say(SavedText)
        }
    }

    // The lambda is rebuilt whenever the source, name or type changes, so it never shares stale
    // data.
    val share = remember(scope, context, source, name, mediaType) {
        {
            run(ShareFailedText) {
                // Copying can be large: off the main thread.
                val intent = withContext(Dispatchers.IO) { shareIntent(context, source, name, mediaType) }
                var stranded = false
                try {
                    // The copy is already made, so if no app is found it stays in the cache until
                    // the sweep.
                    context.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    stranded = true
                }
                if (stranded) {
                    say("No app on this phone can open this file.")
                }
            }
        }
    }

    val save = remember(scope, context, name, mediaType, source, make) {
        {
            // Below Android 10 the MediaStore Downloads collection is unavailable, so the document
            // picker is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The confirmation names the collection the file went into.
                run(SaveFailedText) {
                    say(withContext(Dispatchers.IO) {
                        saveToMediaStore(context, source, name, mediaType)
                    })
                }
            } else {
                try {
                    // Busy is not set until the picker returns a URI, so the picker can be opened
                    // more than once.
                    make.launch(exportName(name, mediaType))
                } catch (_: ActivityNotFoundException) {
                    // No app handles the document picker.
                    say(SaveFailedText)
                }
            }
        }
    }

    return Exporter(share = share, save = save)
}
