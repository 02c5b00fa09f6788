package dev.tasks.app.ui.attachments

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.FileNotFoundException

/**
 * The display name and media type the content provider gives for [uri]. A missing name falls
 * back to the last path segment, a missing type to a generic binary one.
 * @throws FileNotFoundException when the provider knows nothing of [uri]
 */
internal fun describe(context: Context, uri: Uri): Described {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: throw FileNotFoundException(uri.toString())
    val mediaType = resolver.getType(uri) ?: "application/octet-stream"
    return Described(name, mediaType)
}
