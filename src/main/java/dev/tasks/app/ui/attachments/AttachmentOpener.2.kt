package dev.tasks.app.ui.attachments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import dev.tasks.app.sync.files.AttachmentsBackend
import uniffi.tasks_core.AttachmentInfo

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
    // Kept across recompositions and rebuilt only when context or scope changes; the apply block
    // reassigns every setting each composition, so the opener always sees the latest callbacks and
    // flags.
    return remember(context, scope) { AttachmentOpener(context, scope) }.apply {
        this.backend = backend
        this.onNotice = onNotice
        this.announceFailures = announceFailures
        this.onEditText = onEditText
        // Derived here so it cannot disagree with onEditText.
        hasEditText = onEditText != null
        this.canEdit = canEdit
    }
}
