/*
 * Opens attachments: each one is fetched through the backend in a coroutine on the supplied scope,
 * then photos and readable text appear in an in-app viewer and other files are handed to another
 * app. open marks the attachment id as in flight, and when the fetch ends it either sets the
 * single viewing state or reports through onNotice. Viewers renders whatever viewing holds and
 * clears it on close. rememberAttachmentOpener rewrites the settings fields on every composition,
 * so backend is set before any open call made after that composition.
 */
package dev.tasks.app.ui.attachments

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import dev.tasks.app.sync.files.AttachmentsBackend
import dev.tasks.app.sync.files.OpenResult
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.AttachmentKind
import uniffi.tasks_core.MemberInfo

/**
 * Holds at most one open viewer; a later successful open replaces whatever was showing.
 */
class AttachmentOpener(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Reading this before rememberAttachmentOpener assigns it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var backend: AttachmentsBackend
    internal var onNotice: (String) -> Unit = {}
    /**
     * When false, Gone and Failed results end silently; only the in-flight mark is cleared.
     */
    internal var announceFailures: Boolean = false
    internal var onEditText: ((AttachmentInfo, String) -> Unit)? = null
    /**
     * Compose state, so an open viewer's edit action appears or disappears as this changes; it is
     * separate from open's canEdit parameter, which only picks the failure message.
     */
    internal var canEdit by mutableStateOf(true)
    internal var hasEditText by mutableStateOf(false)

    /**
     * Ids currently being fetched. Each change assigns a new set rather than mutating one, so the
     * state write is observed and isOpening callers recompose.
     */
    private var opening by mutableStateOf<Set<String>>(emptySet())
    /**
     * The one attachment shown in a viewer, or null when none is.
     */
    private var viewing by mutableStateOf<Viewing?>(null)

    internal fun isOpening(id: String) = id in opening

    /** Hands [file] to another app; tells the user when no app can take it. */
    private fun view(
        file: File,
        a: AttachmentInfo,
    ) {
        // Both caught failures give the same notice; other exceptions propagate.
        try {
            context.startActivity(viewFileIntent(context, file, a.mediaType))
        } catch (_: ActivityNotFoundException) {
            onNotice("No app on this phone can open this file.")
        } catch (_: IllegalArgumentException) {
            onNotice("No app on this phone can open this file.")
        }
    }

    /**
     * For example, a photo returned as bytes is shown from memory, while a 2 MiB text file on disk
     * is handed to another app.
     */
    fun open(
        listId: String,
        a: AttachmentInfo,
        members: List<MemberInfo>,
        canEdit: Boolean,
    ) {
        // A second tap while this attachment is already being fetched is ignored.
        if (a.id in opening) return
        // Declined before anything is fetched.
        if (openKind(a) == OpenKind.HTML) {
            onNotice("Opens in a later version.")
            return
        }
        // Marked before launching, so a tap that arrives before the coroutine starts is already
        // ignored.
        opening = opening + a.id
        scope.launch {
            // An exception or a cancelled fetch would otherwise leave the id marked open, so it could never be
            //   tapped again.
            try {
                // Byte results of any kind other than photo or text get a notice, because there is
                // no file to hand to another app.
                when (val result = backend.open(listId, a)) {
                    is OpenResult.Bytes ->
                        when (openKind(a)) {
                            OpenKind.PHOTO -> viewing = Viewing.Photo(a, members, PhotoSource.InMemory(result.bytes))
                            OpenKind.TEXT ->
                                viewing =
                                    Viewing.Text(
                                        a,
                                        members,
                                        String(result.bytes, Charsets.UTF_8),
                                        ExportSource.Bytes(result.bytes),
                                    )
                            else -> onNotice("No app on this phone can open this file.")
                        }
                    is OpenResult.File ->
                        when (openKind(a)) {
                            OpenKind.PHOTO -> viewing = Viewing.Photo(a, members, PhotoSource.OnDisk(result.file))
                            // Text over 1 MiB, or text that can't be read, goes to another app instead.
                            OpenKind.TEXT -> {
                                val text =
                                    withContext(Dispatchers.IO) {
                                        // 1_048_576 bytes is 1 MiB; larger files skip the read and
                                        // yield null.
                                        if (result.file.length() <= 1_048_576L) {
                                            // A read failure becomes null instead of an exception,
                                            // which sends the file to view.
                                            runCatching { result.file.readText(Charsets.UTF_8) }.getOrNull()
                                        } else {
                                            null
                                        }
                                    }
                                if (text != null) {
                                    viewing =
                                        Viewing.Text(a, members, text, ExportSource.OnDisk(result.file))
                                } else {
                                    view(result.file, a)
                                }
                            }
                            else -> view(result.file, a)
                        }
                    // Gone gets a single message, whatever the value of canEdit.
                    OpenResult.Gone -> if (announceFailures) onNotice("This file is no longer available.")
                    // Whether a retry can help depends on whether this list is editable here.
                    OpenResult.Failed ->
                        if (announceFailures) {
                            onNotice(
                                if (canEdit) {
                                    "Couldn't open it. Tap to try again."
                                } else {
                                    "This list is read-only on this phone, so new files can't be downloaded."
                                },
                            )
                        }
                }
            } finally {
                // Runs on success, failure and cancellation alike.
                opening = opening - a.id
            }
        }
    }

    @Composable
    fun Viewers() {
        // Reading viewing here subscribes this composable, so assignments made in open's coroutine
        // show or replace the viewer.
        when (val v = viewing) {
            is Viewing.Photo ->
                PhotoViewer(
                    name = v.a.name,
                    byline = attachmentByline(v.a, v.members),
                    source = v.source,
                    exporter = rememberExporter(v.a.name, v.a.mediaType, v.source.export()),
                    onClose = { viewing = null },
                )
            is Viewing.Text ->
                TextViewer(
                    name = v.a.name,
                    byline = attachmentByline(v.a, v.members),
                    text = v.text,
                    exporter = rememberExporter(v.a.name, v.a.mediaType, v.source),
                    markdown = isMarkdown(v.a),
                    // Editing is offered only for text attachments, and only where editing is switched on.
                    onEdit =
                        onEditText
                            ?.takeIf {
                                // All three checks must pass; hasEditText and canEdit are state,
                                // so the action updates while the viewer is open.
                                hasEditText && v.a.kind == AttachmentKind.TEXT && canEdit
                            }?.let { edit -> { viewing = null; edit(v.a, v.text) } },
                    onClose = { viewing = null },
                )
            // Nothing is shown when no attachment is being viewed.
            null -> {}
        }
    }
}

/**
 * Remembers an [AttachmentOpener] bound to the current context and a
 * composition coroutine scope, and refreshes its settings on every
 * composition. Text editing is available only when [onEditText] is
 * supplied; [canEdit] is passed through separately.
 */
@Composable
fun rememberAttachmentOpener(
    backend: AttachmentsBackend,
    onNotice: (String) -> Unit,
    announceFailures: Boolean,
    onEditText: ((AttachmentInfo, String) -> Unit)? = null,
    canEdit: Boolean = true,
): AttachmentOpener {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context and scope; a change to either builds a fresh opener with nothing in flight
    // and no viewer. The apply block still runs on every composition.
    return remember(context, scope) { AttachmentOpener(context, scope) }.apply {
        this.backend = backend
        this.onNotice = onNotice
        this.announceFailures = announceFailures
        this.onEditText = onEditText
        // Derived here; assigning onEditText alone elsewhere would not update it.
        hasEditText = onEditText != null
        this.canEdit = canEdit
    }
}
