package dev.tasks.app.ui.attachments

import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.MemberInfo

/** The full-screen viewer's dialog state. */
internal sealed interface Viewing {
    /** The shown attachment. */
    val a: AttachmentInfo

    /** The members that go with the shown attachment. */
    val members: List<MemberInfo>

    /**
     * Keeps the PhotoSource itself; its export() gives the matching ExportSource when needed.
     */
    class Photo(
        override val a: AttachmentInfo,
        override val members: List<MemberInfo>,
        val source: PhotoSource,
    ) : Viewing

    /**
     * Holds an ExportSource directly, next to the text it shows.
     */
    class Text(
        override val a: AttachmentInfo,
        override val members: List<MemberInfo>,
        val text: String,
        val source: ExportSource,
    ) : Viewing
}
