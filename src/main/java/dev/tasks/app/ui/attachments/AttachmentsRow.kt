/*
 * Renders one task's attachments as a row of square chips with an Attach menu, per-chip status
 * labels, a short-lived sharing note, a text editor and a remove confirmation. AttachmentsRow
 * collects the backend's transfer-state map and pending upload list, merges them with the given
 * attachments and with uploads started from this row into one ordered chip list, and derives each
 * chip's label through chipStatus. Picked photos and files pass through submit, which reads the
 * URI's details off the main thread, calls backend.upload and keeps a local placeholder until the
 * upload becomes a real attachment, turns Ready or is refused. ChipView draws each chip from a
 * produceThumb bitmap or a FileIcon with extensionLabel, and opening is handed to the opener,
 * whose Viewers() is composed last.
 */
package dev.tasks.app.ui.attachments

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.core.content.FileProvider
import dev.tasks.app.sync.files.AttachmentsBackend
import dev.tasks.app.sync.files.TransferState
import dev.tasks.app.sync.files.UploadRefused
import dev.tasks.app.sync.files.UploadSource
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.tasks_core.AttachmentInfo
import uniffi.tasks_core.AttachmentKind
import uniffi.tasks_core.MemberInfo

/** How long the note about sharing stays visible after a new attachment is added. */
const val SharedNoteMs = 4_000L

/** The wording of that note. */
const val SharedNoteText = "Attachments can be saved and/or shared outside Kromba by list members."

/** An intent that opens [file] in another app through this app's file provider. */
internal fun viewFileIntent(context: Context, file: File, mediaType: String): Intent {
    // The authority is the package name plus ".files"; getUriForFile throws
    // IllegalArgumentException when the file lies outside the paths configured for that provider.
    val provider = context.packageName + ".files"
    val uri = FileProvider.getUriForFile(context, provider, file)
    // A blank media type falls back to application/octet-stream so the intent still carries a
    // type, and the read grant lets the receiving app read the content URI.
    return Intent(Intent.ACTION_VIEW).setDataAndType(
        uri,
        mediaType.ifBlank { "application/octet-stream" },
    ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/** Prose for each [UploadRefused] cause. */
private fun refusedText(why: UploadRefused): String = when (why) {
    // The when is an expression with no else, so each new UploadRefused case needs its own branch
    // here.
    UploadRefused.TooBig -> "This file is over 100 MB."
    UploadRefused.ListFull -> "This list's attachments are full (2 GB)."
    UploadRefused.ServerFull -> "Kromba's file storage is full right now."
    UploadRefused.NoSync -> "This list hasn't synced yet. Try again in a moment."
}

/**
 * Composes the row for one task. Most state is keyed on taskId and starts fresh when the row shows
 * another task, while menuOpen, draft, doomed and shrinkPhoto are remembered without a key and
 * carry over. canEdit decides whether Attach is shown; syncOn gates the attach menu and text
 * editing.
 */
@Composable
fun AttachmentsRow(
    listId: String,
    taskId: String,
    attachments: List<AttachmentInfo>,
    members: List<MemberInfo>,
    backend: AttachmentsBackend,
    canEdit: Boolean,
    syncOn: Boolean,
    onRemove: (attachmentId: String) -> Unit,
) {
    val colors = TasksTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // states is looked up by attachment or upload id; collecting it recomposes the row on every
    // transfer change.
    val states by backend.state.collectAsState()
    // pending holds queued uploads for any task, so it is filtered by taskId and listId further
    // down.
    val pending by backend.pending.collectAsState()
    /** Uploads started from this row that are not yet in [pending] or [attachments]. */
    val locals = remember(taskId) { mutableStateListOf<LocalUpload>() }
    // Ids the user tapped away after a lost upload; they hide queued and local chips but never
    // real attachments.
    var dismissed by remember(taskId) { mutableStateOf<Set<String>>(emptySet()) }
    // A single message line under the chips, cleared before each submit, open or new text draft.
    var notice by remember(taskId) { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    /** The text editor's state. [TextDraft.replacesId] decides whether Save
     *  creates a new upload or replaces an existing one. */
    var draft by remember { mutableStateOf<TextDraft?>(null) }
    /** The attachment waiting for a remove confirmation. */
    var doomed by remember { mutableStateOf<AttachmentInfo?>(null) }
    /** Whether the photo picker's result should be shrunk. */
    var shrinkPhoto by remember { mutableStateOf(true) }
    /** Counts new attachments; each change shows the shared note again. */
    var sharedNote by remember(taskId) { mutableIntStateOf(0) }
    // Set true and back to false only by the effect keyed on sharedNote.
    var showSharedNote by remember(taskId) { mutableStateOf(false) }

    // Each increment of sharedNote cancels the running delay and restarts it, so two files added
    // one second apart keep the note up until four seconds after the second one.
    LaunchedEffect(sharedNote) {
        // Zero is the starting value, skipped so the note does not appear on first composition.
        if (sharedNote == 0) return@LaunchedEffect
        showSharedNote = true
        delay(SharedNoteMs)
        showSharedNote = false
    }

    // With sync off null is passed, so the opener gets no edit callback; with sync on it opens the
    // editor on the attachment's name and text with replacesId set to its id.
    val onEditText: ((AttachmentInfo, String) -> Unit)? =
        if (syncOn) {
            { a, text -> draft = TextDraft(a.name, text, a.id) }
        } else {
            null
        }
    // Messages from the opener are written to notice through the lambda.
    val opener = rememberAttachmentOpener(backend, { notice = it }, false, onEditText, canEdit)

    // Drop local uploads once they are real attachments or done; refused ones
    // leave and say why.
    LaunchedEffect(states, attachments) {
        // Runs whenever states or attachments change.
        val ids = attachments.mapTo(HashSet()) { it.id }
        // A placeholder leaves once its id is a real attachment or its transfer reached Ready.
        locals.removeAll { it.id in ids || states[it.id] == TransferState.Ready }
        // Refused uploads leave too; if several are refused in one pass, notice ends up with the
        // text for the last one removed.
        locals.removeAll { upload ->
            val refused = states[upload.id] as? TransferState.Refused
            if (refused != null) notice = refusedText(refused.why)
            refused != null
        }
    }

    // Reads the URI's name and media type, starts an upload and tracks it locally. The shrink flag
    // is passed into UploadSource.Uri unchanged.
    fun submit(uri: Uri, shrink: Boolean) {
        notice = null
        scope.launch {
            val d = try {
                // describe runs on the IO dispatcher because it reads through the content
                // resolver's context.
                withContext(Dispatchers.IO) { describe(context, uri) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so leaving composition stops the coroutine instead of
                // being reported as an unreadable file.
                throw e
            } catch (e: Exception) {
                // Any other failure stops here: no upload starts and no placeholder is added.
                notice = "Couldn't read that file."
                return@launch
            }
            val uploadId = backend.upload(listId, taskId, UploadSource.Uri(uri, d.name, d.mediaType, shrink))
            // The placeholder lets the chip show at once, before the backend lists the upload in
            // pending.
            locals.add(LocalUpload(uploadId, d.name, d.mediaType))
            sharedNote++
        }
    }

    fun open(a: AttachmentInfo) {
        // Taps on an attachment the opener is already opening are ignored, so repeated taps do not
        // start a second open.
        if (opener.isOpening(a.id)) return
        notice = null
        opener.open(listId, a, members, canEdit)
    }

    // A null URI means the picker was closed without a choice; shrinkPhoto is read here, after the
    // menu item set it.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) submit(uri, shrinkPhoto)
    }

    // Documents of any type are never shrunk.
    val pickGeneric = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) submit(uri, false)
    }

    val ids = attachments.mapTo(HashSet()) { it.id }
    // Queued uploads for this task and list whose id is not yet an attachment; once it is, the
    // attachment chip takes its place.
    val queued = pending.filter { it.taskId == taskId && it.listId == listId && it.attachmentId !in ids }

    // Attachments first, then queued uploads, then local uploads not yet queued.
    val chips = buildList {
        attachments.forEach { add(Chip(it.id, it.name, it.mediaType, it.size.toLong(), it)) }
        queued
            .filter { it.attachmentId !in dismissed }
            .forEach { add(Chip(it.attachmentId, it.name, it.mediaType, null, null)) }
        locals
            .filter { upload ->
                upload.id !in ids && queued.none { it.attachmentId == upload.id } && upload.id !in dismissed
            }
            .forEach { add(Chip(it.id, it.name, it.mediaType, null, null)) }
    }

    Column(modifier = Modifier.fillMaxWidth().testTag("attachments-row"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Attachments", color = colors.muted, style = TasksType.body)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (chip in chips) {
                // The pending entry is looked up among all pending uploads, not only the queued
                // ones for this task.
                val mine = pending.firstOrNull { it.attachmentId == chip.id }
                val progress = mine?.state
                // A live entry in states wins over the state stored with the pending upload.
                val state = states[chip.id] ?: progress
                // The same status is computed again for the labels below the row, so both places
                // agree.
                val status = chipStatus(chip, state, progress != null, canEdit, mine != null && mine.interrupted)
                ChipView(
                    chip = chip,
                    listId = listId,
                    state = state,
                    status = status,
                    members = members,
                    backend = backend,
                    canEdit = canEdit,
                    onTap = {
                        val info = chip.info
                        if (state is TransferState.Lost && info == null) {
                            // A lost placeholder is hidden locally; the backend is told to dismiss
                            // it only when the pending entry was interrupted.
                            dismissed = dismissed + chip.id
                            if (mine != null && mine.interrupted) backend.dismiss(chip.id)
                        } else if (state is TransferState.Failed && progress != null) {
                            // A failed upload that is still pending is retried rather than opened.
                            backend.retry(chip.id)
                        } else if (info != null && openKind(info) != OpenKind.HTML) {
                            // HTML attachments are not opened on tap; their chip shows the
                            // later-version note instead.
                            open(info)
                        }
                    },
                    onOpen = { chip.info?.let { open(it) } },
                    onRemove = { doomed = chip.info },
                )
            }
            // Without edit rights the Attach button and its menu are left out.
            if (canEdit) {
                Box {
                    // While sync is off the menu never opens and the notice explains why.
                    AttachButton(onClick = {
                        if (syncOn) menuOpen = true
                        else notice = "This list hasn't synced yet. Try again in a moment."
                    })
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        MenuItem("Photo", "attach-photo") {
                            menuOpen = false
                            // The flag is set before launch because the picker's result callback
                            // reads it later.
                            shrinkPhoto = true
                            pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                        }
                        MenuItem("Photo, original size", "attach-photo-original") {
                            menuOpen = false
                            shrinkPhoto = false
                            pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                        }
                        MenuItem("File", "attach-file") {
                            menuOpen = false
                            pickGeneric.launch(arrayOf("*/*"))
                        }
                        MenuItem("Text", "attach-text") {
                            // A fresh TextDraft has no replacesId, so Save creates a new text
                            // upload.
                            menuOpen = false; notice = null; draft = TextDraft()
                        }
                    }
                }
            }
        }
        // Status labels under the chips; problems are drawn in the danger color.
        for (chip in chips) {
            val mine = pending.firstOrNull { it.attachmentId == chip.id }
            val progress = mine?.state
            val state = states[chip.id] ?: progress
            // Chips with nothing to say get no label line.
            val label = chipStatus(chip, state, progress != null, canEdit, mine != null && mine.interrupted) ?: continue
            val hue = if (label.problem) colors.danger else colors.muted
            // A named status already carries the chip's name in its message;
            // other labels show the name and message as separate texts, read
            // together by screen readers.
            if (label.named) {
                Text(label.message, color = hue, style = TasksType.date, modifier = Modifier.testTag("chip-sub-${chip.id}"))
            } else {
                // clearAndSetSemantics merges the two texts into one spoken string; the name's
                // weight with fill = false lets a long name ellipsize while the message keeps its
                // width.
                Row(modifier = Modifier.testTag("chip-sub-${chip.id}").clearAndSetSemantics { text = AnnotatedString("${chip.name}: ${label.message}") }) {
                    Text(chip.name, color = hue, style = TasksType.date, modifier = Modifier.weight(1f, fill = false).testTag("chip-sub-name-${chip.id}"), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(": ${label.message}", color = hue, style = TasksType.date, modifier = Modifier.testTag("chip-sub-msg-${chip.id}"))
                }
            }
        }
        // Appears for SharedNoteMs after each new upload and then hides.
        if (showSharedNote) Text(SharedNoteText, color = colors.muted, modifier = Modifier.testTag("attachments-shared-note"), style = TasksType.date)
        notice?.let { shown ->
            Text(shown, color = colors.muted, modifier = Modifier.testTag("attachments-notice"), style = TasksType.date)
        }
    }

    // Save closes the editor before starting the upload.
    draft?.let { state ->
        TextAttachmentEditor(
            state,
            { name, body ->
                draft = null
                val original = state.replacesId
                if (original == null) {
                    // A new text gets a text/plain placeholder, so extensionLabel shows TXT on its
                    // chip, and the sharing note is shown again.
                    val uploadId = backend.upload(listId, taskId, UploadSource.Text(name, body))
                    locals.add(LocalUpload(uploadId, name, "text/plain"))
                    sharedNote++
                } else {
                    // Replacing an existing text creates no new attachment.
                    backend.upload(listId, taskId, UploadSource.ReplaceText(original, name, body))
                }
            },
            { draft = null },
        )
    }

    // onRemove is called only from the confirm button; both buttons and outside dismissal clear
    // doomed.
    doomed?.let { condemned ->
        AlertDialog(
            onDismissRequest = { doomed = null },
            text = { Text("Remove ${condemned.name}?") },
            confirmButton = {
                TextButton(
                    onClick = { doomed = null; onRemove(condemned.id) },
                    modifier = Modifier.testTag("confirm-remove-attachment"),
                ) { Text("Remove", color = colors.danger) }
            },
            dismissButton = {
                TextButton(
                    onClick = { doomed = null },
                    modifier = Modifier.testTag("cancel-remove-attachment"),
                ) { Text("Cancel") }
            },
        )
    }

    // The opener's viewers are composed after the row and its dialogs.
    opener.Viewers()
}

@Composable
private fun MenuItem(label: String, tag: String, onClick: () -> Unit) {
    // Used both for the attach menu and for the chip's long-press menu; tag becomes the item's
    // test tag.
    DropdownMenuItem(
        text = { Text(label, color = TasksTheme.colors.ink, style = TasksType.body) },
        onClick = onClick,
        modifier = Modifier.testTag(tag),
    )
}

@Composable
private fun AttachButton(onClick: () -> Unit) {
    val colors = TasksTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // The 44 dp minimum height keeps the touch target usable; clipping comes before border and
    // clickable so the ripple follows the rounded shape.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .testTag("attach-button")
            .focusRing()
            .clip(shape)
            .border(BorderStroke(1.dp, colors.accent), shape)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("Attach", color = colors.accent, style = TasksType.body, maxLines = 1)
    }
}

/** The status shown under a chip, or `null` when there is nothing to say. */
private fun chipStatus(
    chip: Chip,
    state: TransferState?,
    uploadPending: Boolean,
    canEdit: Boolean,
    interrupted: Boolean,
): ChipStatus? {
    // Conditions are checked in order and the first match wins. For example, Failed with no
    // pending entry on an editable list gives "Couldn't open it. Tap to try again.", while the
    // same state without edit rights gives the read-only message. Only the interrupted case passes
    // true as the third argument, so it alone is drawn as a single named text.
    val htmlPending = chip.info != null && openKind(chip.info) == OpenKind.HTML
    val lost = state is TransferState.Lost
    val failed = state is TransferState.Failed
    return when {
        lost && interrupted -> ChipStatus(interruptedText(chip.name), true, true)
        lost -> ChipStatus("Couldn't upload. Tap to dismiss.", true)
        failed && uploadPending -> ChipStatus("Couldn't upload. Tap to retry.", true)
        failed && !canEdit ->
            // On a read-only phone downloads fail for this reason, so say it
            // instead of the generic message.
            ChipStatus("This list is read-only on this phone, so new files can't be downloaded.", true)
        failed -> ChipStatus("Couldn't open it. Tap to try again.", true)
        state is TransferState.Gone -> ChipStatus("This file is no longer available.", true)
        // HTML attachments get a note that is not marked as a problem, so it is drawn in the muted
        // color.
        htmlPending -> ChipStatus("Opens in a later version.", false)
        else -> null
    }
}

/**
 * One square chip: a thumbnail or a file icon with its extension, a progress
 * ring while transferring, the full name in a popup while pressed, and a
 * long-press menu with the uploader byline and, when editable, Remove.
 */
@Composable
private fun ChipView(
    chip: Chip,
    listId: String,
    state: TransferState?,
    status: ChipStatus?,
    members: List<MemberInfo>,
    backend: AttachmentsBackend,
    canEdit: Boolean,
    onTap: () -> Unit,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    // Draws one chip; taps go to onTap, and onOpen and onRemove serve the accessibility actions
    // and the long-press menu.
    val colors = TasksTheme.colors
    val info = chip.info
    var menuOpen by remember { mutableStateOf(false) }
    val thumb by produceThumb(backend, listId, info)
    val html = info != null && openKind(info) == OpenKind.HTML
    // Only Uploading and Downloading give a fraction; every other state draws no ring.
    val ring = when (state) {
        is TransferState.Uploading -> state.fraction
        is TransferState.Downloading -> state.fraction
        else -> null
    }
    val shape = RoundedCornerShape(10.dp)
    val press = remember { MutableInteractionSource() }
    val down by press.collectIsPressedAsState()
    val problem = status != null && status.problem
    // A problem chip gets a thicker border, not only a different color.
    val edge = if (problem) 2.dp else 1.dp
    // The spoken description joins the name, the size when known and the status message, separated
    // by commas.
    val describe = buildString {
        append(chip.name)
        if (chip.size != null) append(", ").append(humanSize(chip.size))
        if (status != null) append(", ").append(status.message)
    }
    val actions = buildList {
        // Open is offered only for real non-HTML attachments, matching what a tap does; Remove
        // only for real attachments on an editable list.
        if (info != null && !html) add(CustomAccessibilityAction("Open") { onOpen(); true })
        if (info != null && canEdit) add(CustomAccessibilityAction("Remove") { onRemove(); true })
    }
    Box {
        Box(
            modifier = Modifier
                .testTag("chip-${chip.id}")
                .size(48.dp)
                .focusRing()
                .clip(shape)
                .border(BorderStroke(edge, if (problem) colors.danger else colors.border), shape)
                .combinedClickable(
                    interactionSource = press,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onLongClick = if (info != null) {
                        { menuOpen = true }
                    } else {
                        null
                    },
                    onClick = onTap,
                )
                .semantics {
                    contentDescription = describe
                    customActions = actions
                }
                .padding(edge),
            contentAlignment = Alignment.Center,
        ) {
            val bitmap = thumb
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().testTag("chip-thumb-${chip.id}"),
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    FileIcon(colors.muted)
                    val fontSize = with(LocalDensity.current) { 9.dp.toSp() }
                    val lineHeight = with(LocalDensity.current) { 10.dp.toSp() }
                    Text(
                        extensionLabel(chip), color = colors.muted,
                        style = TasksType.date.copy(fontSize = fontSize, lineHeight = lineHeight),
                        maxLines = 1,
                    )
                }
            }
            if (ring != null) {
                // Thumbnails are dimmed under the ring so it stays visible on bright images.
                if (bitmap != null) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                // A small minimum keeps the ring visible at the very start.
                CircularProgressIndicator(
                    progress = { ring.coerceIn(0.02f, 1f) },
                    modifier = Modifier.size(40.dp).testTag("chip-ring-${chip.id}"),
                    color = colors.accent,
                    strokeWidth = 3.dp,
                )
            }
        }
        // While pressed, the full name shows above the chip.
        if (down && !menuOpen) {
            Popup(popupPositionProvider = AboveChip) {
                Text(
                    chip.name,
                    color = colors.ink,
                    style = TasksType.date,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .widthIn(max = 240.dp)
                        .background(colors.surface, RoundedCornerShape(6.dp))
                        .border(BorderStroke(1.dp, colors.border), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                        .testTag("chip-name-${chip.id}"),
                )
            }
        }
        // The menu exists only for real attachments and shows who uploaded them; Remove only asks
        // the parent to confirm.
        if (info != null) {
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                Text(
                    attachmentByline(info, members),
                    color = colors.muted,
                    style = TasksType.date,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("chip-byline"),
                )
                if (canEdit) MenuItem("Remove", "chip-remove") { menuOpen = false; onRemove() }
            }
        }
    }
}

/** The chip's preview bitmap, or `null` when the attachment has no thumbnail. */
@Composable
private fun produceThumb(
    backend: AttachmentsBackend,
    listId: String,
    a: AttachmentInfo?,
): State<ImageBitmap?> = produceState<ImageBitmap?>(null, a?.id, a?.fileId, a?.thumbFileId) {
    // Restarts whenever the attachment id, file id or thumbnail id changes.
    value =
        if (a?.thumbFileId != null) {
            withContext(Dispatchers.IO) {
                // Loading and decoding run on IO; a null from loadThumbnail or bytes BitmapFactory
                // cannot decode leave the value null, and the chip shows the file icon.
                backend.loadThumbnail(listId, a)?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
            }
        } else {
            null
        }
}

/**
 * The type label a chip without a thumbnail shows: `TXT` for text, otherwise
 * the file's extension uppercased, or `FILE` when there is no short extension.
 */
private fun extensionLabel(c: Chip): String {
    // Text is recognised either by the attachment's kind or, for placeholders, by the text/plain
    // media type.
    if (c.info?.kind == AttachmentKind.TEXT || c.mediaType == "text/plain") return "TXT"
    // substringAfterLast returns the empty default when there is no dot, so "README" gives "FILE".
    val dotted = c.name.substringAfterLast('.', "")
    // For example "report.pdf" gives "PDF", "archive.tar.gz" gives "GZ", "photo.jpeg" gives
    // "JPEG", and "data.backup" gives "FILE" because its extension is longer than four characters.
    return if (dotted.isEmpty() || dotted.length > 4) "FILE" else dotted.uppercase()
}

/** A document outline with a folded top-right corner. */
@Composable
fun FileIcon(
    color: Color,
    tag: String = "file-icon",
) {
    // Draws in a 16 dp canvas with coordinates as fractions of its size; the folded corner is 30%
    // of the width.
    Canvas(modifier = Modifier.size(16.dp).testTag(tag)) {
        val w = size.width
        val h = size.height
        val cut = w * 0.30f
        val document = Path().apply {
            // The outline runs along the top edge to where the corner starts, cuts diagonally to
            // the right edge, then goes down, across the bottom and back. On a 40 px canvas the
            // cut is 12 px, so the diagonal runs from (20, 2) to (32, 14).
            moveTo(w * 0.20f, h * 0.05f)
            lineTo(w * 0.80f - cut, h * 0.05f)
            lineTo(w * 0.80f, h * 0.05f + cut)
            lineTo(w * 0.80f, h * 0.95f)
            lineTo(w * 0.20f, h * 0.95f)
            close()
            // A second subpath draws the fold itself, down from the corner start and then right to
            // the diagonal's end, from (20, 2) to (20, 14) to (32, 14) on a 40 px canvas.
            moveTo(w * 0.80f - cut, h * 0.05f)
            lineTo(w * 0.80f - cut, h * 0.05f + cut)
            lineTo(w * 0.80f, h * 0.05f + cut)
        }
        // The round stroke join softens the corners where lines meet.
        drawPath(document, color, style = Stroke(width = 1.3.dp.toPx(), join = StrokeJoin.Round))
    }
}
