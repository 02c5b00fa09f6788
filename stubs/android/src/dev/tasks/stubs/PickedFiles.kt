// Stand-in for the system photo picker and document picker: a content provider that serves files of this
// machine as content:// URIs (name, size, type and bytes, as a documents provider gives them), and the answer
// to the activity's pending ActivityResultContracts.PickVisualMedia / OpenDocument request.
package dev.tasks.stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri): File =
        uri.pathSegments.firstOrNull()?.toIntOrNull()?.let { files.getOrNull(it) } ?: throw FileNotFoundException(uri.toString())

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val f = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map { c ->
                when (c) {
                    OpenableColumns.DISPLAY_NAME -> f.name
                    OpenableColumns.SIZE -> f.length()
                    MediaStore.MediaColumns.MIME_TYPE -> typeOf(f)
                    else -> null
                }
            })
        }
    }

    override fun getType(uri: Uri): String = typeOf(file(uri))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "dev.tasks.stubs.files"
        private val files = CopyOnWriteArrayList<File>()

        fun install() {
            Robolectric.setupContentProvider(PickedFiles::class.java, AUTHORITY)
        }

        private fun typeOf(f: File): String = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"

        /** The content URI this provider serves [f] under. */
        fun uriOf(f: File): Uri {
            files += f.absoluteFile
            return Uri.parse("content://$AUTHORITY/${files.size - 1}/${Uri.encode(f.name)}")
        }

        /**
         * Answers the picker [activity] is waiting on with [f]; the picker's request is the newest activity
         * started for a result with a pick or open-document action. Returns the action answered, or null when
         * no picker is waiting.
         */
        fun answer(activity: Activity, f: File): String? {
            val shadow = shadowOf(activity)
            var pending: Intent? = null
            while (true) {
                val started = shadow.nextStartedActivityForResult ?: break
                if (started.intent.action in PICKERS) pending = started.intent
            }
            val request = pending ?: return null
            shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(uriOf(f)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            return request.action
        }

        private val PICKERS = setOf(
            MediaStore.ACTION_PICK_IMAGES,
            Intent.ACTION_OPEN_DOCUMENT,
            Intent.ACTION_GET_CONTENT,
            Intent.ACTION_PICK,
        )
    }
}
