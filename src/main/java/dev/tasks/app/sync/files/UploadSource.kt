package dev.tasks.app.sync.files

import android.net.Uri as AndroidUri
import java.io.File

/** Source of an upload. */
sealed interface UploadSource {
    /** A file already on disk; [thumb] is optional thumbnail data and [temp] marks [file] as
     *  temporary. */
    class Prepared(
        val file: File,
        val name: String,
        val mediaType: String,
        val thumb: ByteArray? = null,
        val temp: Boolean = false,
    ) : UploadSource

    /** Text uploaded as a new attachment. */
    class Text(val name: String, val body: String) : UploadSource

    /** Text as the new file of the existing attachment [attachmentId]. */
    class ReplaceText(
        val attachmentId: AttachmentId,
        val name: String,
        val body: String,
    ) : UploadSource

    /** A content URI to upload from. */
    class Uri(
        val uri: AndroidUri,
        val name: String,
        val mediaType: String,
        val shrink: Boolean,
    ) : UploadSource
}
