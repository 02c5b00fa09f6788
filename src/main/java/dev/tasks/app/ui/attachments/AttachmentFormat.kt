/*
 * Builds the user-facing text for attachments: readable byte sizes, an "added by / edited by"
 * byline, fixed error and viewer messages, and the choice of how an attachment opens. The byline
 * looks up member ids in the given member list and formats ISO instants as short local dates,
 * leaving out any date that fails to parse. The open-kind and Markdown checks both normalise the
 * media type the same way, lowercasing it and cutting off any parameters, before comparing.
 */
package dev.tasks.app.ui.attachments

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.AttachmentKind
import uniffi.tasks_core.MemberInfo

/** "2.3 MB" style size; rounds to whole KB below 1 MB. */
internal fun humanSize(bytes: Long): String {
    val kb = 1024L
    val mb = kb * kb
    val gb = mb * kb
    return when {
        bytes < kb -> "$bytes B"
        // Rounds half up, so 1536 bytes gives (1536 + 512) / 1024 = 2 KB.
        bytes < mb -> "${(bytes + kb / 2) / kb} KB"
        bytes < gb -> humanSizeOne(bytes.toDouble() / mb, "MB")
        else -> humanSizeOne(bytes.toDouble() / gb, "GB")
    }
}

private fun humanSizeOne(v: Double, unit: String): String {
    // Locale.ROOT keeps a dot as the decimal separator, which the ".0" trim below depends on. So
    // 1.0 prints as "1 MB" and 2.34 prints as "2.3 MB".
    val s = "%.1f".format(Locale.ROOT, v)
    val trimmed = if (s.endsWith(".0")) s.dropLast(2) else s
    return "$trimmed $unit"
}

private fun dayText(iso: String, zone: ZoneId, locale: Locale): String? {
    // Returning null here makes listOfNotNull in attachmentByline leave out the date segment.
    val instant = runCatching { Instant.parse(iso) }.getOrNull() ?: return null // unparseable → omitted
    return instant.atZone(zone).toLocalDate()
        .format(DateTimeFormatter.ofPattern("MMM d", locale))
}

private fun nameOf(memberId: String, members: List<MemberInfo>): String {
    // An id that isn't in members gives null, which falls through to "Someone".
    val m = members.find { it.memberId == memberId }
    return when {
        m?.isYou == true -> "You"
        m?.name.isNullOrBlank() -> "Someone"
        else -> m.name!!
    }
}

/** "Added by Sam · Aug 3 · edited by You · Aug 9" —
 * name fallbacks applied by [nameOf]. */
internal fun attachmentByline(
    a: AttachmentInfo,
    members: List<MemberInfo>,
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): String {
    val added = listOfNotNull("Added by ${nameOf(a.addedBy, members)}", dayText(a.addedOn, zone, locale))
        .joinToString(" · ")
    // With no editor, the byline ends after the added part. An editor whose edit date is missing
    // or unparseable still gets "edited by", just without a date.
    val editor = a.editedBy ?: return added
    val edited = listOfNotNull("edited by ${nameOf(editor, members)}", a.editedOn?.let { dayText(it, zone, locale) })
        .joinToString(" · ")
    return "$added · $edited"
}

/** Error lines. */
internal const val OverLimitText = "This file is over 100 MB."
internal const val ServerFullText = "Acme's file storage is full right now."
internal const val ListFullText = "This list's attachments are full (2 GB)."
internal fun interruptedText(name: String) =
    "Couldn't finish attaching $name. Attach it again."
internal const val ReadOnlyDownloadText =
    "This list is read-only on this phone, so new files can't be downloaded."
internal const val OpenFailedText = "Couldn't open it. Tap to try again."
internal const val NoAppText = "No app on this phone can open this file."
internal const val UploadFailedText = "Couldn't upload. Tap to retry."
internal const val UploadLostText = "Couldn't upload. Tap to dismiss."
/** Viewer fallback lines. */
internal const val CouldntReadText = "Couldn't read that file."
internal const val GoneText = "This file is no longer available."
internal const val TextTooBigText = "This text is over 1 MB."
internal const val LaterVersionText = "Opens in a later version."
internal const val NeedsSyncText = "This list hasn't synced yet. Try again in a moment."

private val HTML_TYPES = setOf(
    "text/html", "application/xhtml+xml",
    "image/svg+xml", "multipart/related", "message/rfc822",
)
private val HTML_EXTENSIONS = listOf(
    ".html", ".htm", ".xhtml", ".svg", ".svgz", ".mht", ".mhtml",
)

/** Decides how an attachment opens: a scriptable document type or
 * extension is HTML; in-app text and plain/markdown text is TEXT;
 * an image type is PHOTO; anything else is FILE. */
internal fun openKind(a: AttachmentInfo): OpenKind =
    openKind(
        name = a.name,
        mediaType = a.mediaType,
        writtenInApp = a.kind == AttachmentKind.TEXT,
    )

internal fun openKind(name: String, mediaType: String, writtenInApp: Boolean): OpenKind {
    // Removes case and parameters, so "Text/Plain; charset=utf-8" becomes "text/plain".
    val mt = mediaType.lowercase(Locale.ROOT).substringBefore(';').trim()
    val n = name.lowercase(Locale.ROOT)
    // The HTML checks come first, so an SVG returns HTML rather than PHOTO even though its type
    // starts with image/.
    if (mt in HTML_TYPES) return OpenKind.HTML
    if (HTML_EXTENSIONS.any { n.endsWith(it) }) return OpenKind.HTML
    val writableText = writtenInApp ||
        mt == "text/plain" || mt == "text/markdown" ||
        mt == "text/x-markdown" || n.endsWith(".md") ||
        n.endsWith(".txt")
    // Checked before images, so in-app text opens as TEXT whatever its non-HTML media type.
    if (writableText) return OpenKind.TEXT
    if (mt.startsWith("image/")) return OpenKind.PHOTO
    return OpenKind.FILE
}

// ── Render classes ────────────────────────────────────

/** Whether the attachment renders as Markdown. */
internal fun isMarkdown(a: AttachmentInfo): Boolean {
    // Uses the same normalisation as openKind. Unlike openKind's TEXT check, a .txt or text/plain
    // file counts as Markdown only when it was written in the app.
    val mt = mediaTypeOf(a)
    return a.kind == AttachmentKind.TEXT ||
        mt == "text/markdown" || mt == "text/x-markdown" ||
        a.name.lowercase(Locale.ROOT).endsWith(".md")
}

private fun mediaTypeOf(a: AttachmentInfo): String {
    return a.mediaType.lowercase(Locale.ROOT).substringBefore(';').trim()
}
