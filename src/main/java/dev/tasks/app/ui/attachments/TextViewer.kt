/*
 * Shows a text attachment in a full-screen dialog: a header with the title, an optional byline and
 * action buttons sits above a scrolling body. The body comes either from parsed markdown blocks or
 * from the plain text, and both paths build AnnotatedStrings whose links can be tapped. Tapping a
 * link does not open it. The URL is stored in TextViewer's link state, which raises a confirmation
 * dialog showing the host and the full address, and only that dialog's Open button hands the URL
 * to the system.
 */
package dev.tasks.app.ui.attachments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.tasks.app.ui.theme.TasksColors
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Edit appears only when onEdit is non-null, and Share and Save appear only when an exporter is
 * given; both the Close button and dismissing the dialog call onClose.
 */
@Composable
fun TextViewer(
    name: String,
    byline: String,
    text: String,
    exporter: Exporter? = null,
    markdown: Boolean,
    onEdit: (() -> Unit)?,
    onClose: () -> Unit,
) {
    val colors = TasksTheme.colors
    // The URL waiting for confirmation; null means no confirmation dialog is shown, and every way
    // out of that dialog sets it back to null.
    var link by remember { mutableStateOf<String?>(null) }
    // Turning off the platform default width lets fillMaxSize below cover the whole window instead
    // of a dialog-sized box.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(colors.ground).testTag("text-viewer")) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Taking the leftover width pushes the action buttons to the right edge; the title
                // is capped at two lines so a long name does not grow the header without bound.
                Column(Modifier.weight(1f)) {
                    Text(
                        name,
                        style = TasksType.title,
                        color = colors.ink,
                        maxLines = 2,
                    )
                    if (byline.isNotEmpty()) {
                        Text(
                            byline,
                            modifier = Modifier.testTag("viewer-byline"),
                            style = TasksType.date,
                            color = colors.muted,
                        )
                    }
                }
                // Buttons appear from left to right as Edit, Share, Save, Close.
                onEdit?.let { ViewerAction("Edit", "text-edit", it) }
                exporter?.let {
                    ViewerAction("Share", "text-share", it.share)
                    ViewerAction("Save", "text-save-copy", it.save)
                }
                ViewerAction("Close", "text-close", onClose)
            }

            // The weight gives the body all the height below the header, so only the body scrolls;
            // because padding comes after verticalScroll, it sits inside the scrolled content.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Markdown is used only when it is requested and the text passes the size check;
                // otherwise PlainBody renders the text.
                if (markdown && !tooBigForMarkdown(text)) {
                    MarkdownBody(text, colors, onLink = { link = it })
                } else {
                    PlainBody(text, colors, onLink = { link = it })
                }
            }
        }
    }

    // This is composed outside the Dialog content, so the confirmation is a separate dialog drawn
    // over the viewer.
    link?.let { url ->
        val context = LocalContext.current
        AlertDialog(
            onDismissRequest = { link = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        link = null
                        try {
                            // The link is cleared before the launch, so the confirmation closes
                            // even if the start fails; the NEW_TASK flag lets the launch work from
                            // a context that is not an Activity.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (e: ActivityNotFoundException) {
                            // No app handles the link; nothing to open.
                        }
                    },
                    modifier = Modifier.testTag("link-open"),
                ) { Text("Open") }
            },
            dismissButton = {
                TextButton(onClick = { link = null }, modifier = Modifier.testTag("link-cancel")) { Text("Cancel") }
            },
            title = { Text("Open link?", style = TasksType.title) },
            text = {
                // The link's host first, then the full address; scrollable as a whole.
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The host and the full URL are shown together so the destination can be
                    // checked before opening.
                    HostLine(linkHost(url))
                    Text(
                        url,
                        modifier = Modifier.testTag("link-address"),
                        color = TasksTheme.colors.muted,
                        style = TasksType.date,
                    )
                }
            },
        )
    }
}

/**
 * Modifier order matters here: focusRing before clickable frames the whole target, and padding
 * after clickable keeps the horizontal inset inside the tappable area.
 */
@Composable
internal fun ViewerAction(label: String, tag: String, onClick: () -> Unit) {
    // 48dp touch target with a focus ring.
    Box(
        Modifier
            .heightIn(min = 48.dp)
            .testTag(tag)
            .focusRing()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = TasksType.body, color = TasksTheme.colors.accent)
    }
}

@Composable
private fun MarkdownBody(text: String, colors: TasksColors, onLink: (String) -> Unit) {
    // Parse off the composition path; plain text shows until the parse lands.
    var blocks by remember(text) { mutableStateOf<List<MdBlock>?>(null) }
    // remember(text) resets blocks to null when the text changes, and LaunchedEffect(text) cancels
    // any earlier parse, so a stale result never replaces newer text; parsing runs on
    // Dispatchers.Default.
    LaunchedEffect(text) { blocks = withContext(Dispatchers.Default) { parseMarkdown(text) } }
    // The value is copied into a local because a delegated var cannot be smart-cast after the null
    // check.
    val parsed = blocks
    // Until parsing finishes, the raw text shows with no links or markdown styling.
    if (parsed == null) {
        Text(text, modifier = Modifier.testTag("text-plain"), style = TasksType.body, color = colors.ink)
        return
    }
    for (block in parsed) {
        // Heading size falls by 2sp per level from 24sp and stops at 16sp: level 1 gives 24sp,
        // level 3 gives 24 - 2*2 = 20sp, and level 7 gives 24 - 4*2 = 16sp.
        when (block) {
            is MdBlock.Heading -> Text(
                annotated(block.spans, colors, onLink),
                modifier = Modifier.padding(top = 6.dp).testTag("md-heading"),
                style = TasksType.title.copy(
                    fontSize = (24 - (block.level - 1).coerceAtMost(4) * 2).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                ),
                color = colors.ink,
            )
            is MdBlock.Paragraph -> Text(
                annotated(block.spans, colors, onLink),
                modifier = Modifier.testTag("md-paragraph"),
                style = TasksType.body,
                color = colors.ink,
            )
            is MdBlock.Item -> Row(
                Modifier.padding(start = (12 * block.depth).dp).testTag("md-item"),
                verticalAlignment = Alignment.Top,
            ) {
                // The marker and the text sit in a Row indented 12dp per depth, so an item at
                // depth 2 starts 24dp in.
                Text(block.marker, modifier = Modifier.padding(end = 8.dp), style = TasksType.body, color = colors.muted)
                Text(annotated(block.spans, colors, onLink), style = TasksType.body, color = colors.ink)
            }
            is MdBlock.Quote -> Text(
                annotated(block.spans, colors, onLink),
                modifier = Modifier.padding(start = 12.dp).testTag("md-quote"),
                style = TasksType.body,
                color = colors.muted,
            )
            is MdBlock.Code -> Text(
                block.text,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surface2, RoundedCornerShape(6.dp))
                    .padding(8.dp)
                    .testTag("md-code"),
                style = TasksType.body.copy(fontFamily = FontFamily.Monospace),
                color = colors.ink,
            )
            // A horizontal rule: putting padding before background leaves 4dp clear above and
            // below a 1dp coloured line.
            MdBlock.Rule -> Box(
                Modifier.fillMaxWidth().padding(vertical = 4.dp).heightIn(min = 1.dp).background(colors.border),
            )
        }
    }
}

@Composable
private fun PlainBody(text: String, colors: TasksColors, onLink: (String) -> Unit) {
    // Past the size cap, show the text verbatim without linkifying it.
    val linked = remember(text, colors) { if (tooBigForMarkdown(text)) null else annotated(listOf(Span(text)), colors, onLink) }
    // Above the size cap the text appears with no link annotations; otherwise the memoized
    // AnnotatedString is shown, and it is rebuilt only when the text or the colors change.
    if (linked == null) {
        Text(text, modifier = Modifier.testTag("text-plain"), style = TasksType.body, color = colors.ink)
    } else {
        Text(
            linked,
            modifier = Modifier.testTag("text-plain"),
            style = TasksType.body,
            color = colors.ink,
        )
    }
}

/**
 * Builds one AnnotatedString from styled spans, turning both explicit links and the links that
 * autoLinks finds in plain spans into clickable annotations.
 */
private fun annotated(
    spans: List<Span>,
    colors: TasksColors,
    onLink: (String) -> Unit,
): AnnotatedString = buildAnnotatedString {
    // Only spans with no link and no code styling go through autoLinks, which may split one span
    // into several; link spans and code spans are kept as they are.
    for (s in spans.flatMap { if (it.link == null && !it.code) autoLinks(it.text, it) else listOf(it) }) {
        // Null or Unspecified fields leave the surrounding text style untouched.
        val style = SpanStyle(
            fontWeight = if (s.bold) FontWeight.Bold else null,
            fontStyle = if (s.italic) FontStyle.Italic else null,
            fontFamily = if (s.code) FontFamily.Monospace else null,
            background = if (s.code) colors.surface2 else Color.Unspecified,
        )
        val link = s.link
        // Each link gets a Clickable annotation tagged with its URL, and the link's colour and
        // underline are layered over the span's own style.
        if (link != null) {
            // Styled as a link; tapping only raises the open-link confirmation.
            withLink(
                LinkAnnotation.Clickable(
                    link,
                    TextLinkStyles(
                        SpanStyle(color = colors.accent, textDecoration = TextDecoration.Underline),
                    ),
                ) { onLink(link) },
            ) { withStyle(style) { append(s.text) } }
        } else {
            // Spans without a link carry style only and do not react to taps.
            withStyle(style) { append(s.text) }
        }
    }
}

/**
 * The link target host, shown by its tail and shortened until it fits two lines,
 * so the end of the host always stays visible.
 */
@Composable
private fun HostLine(host: String) {
    // The value starts at the full host length, is reset whenever the host changes, is passed to
    // tailText, and only ever decreases.
    var fontSize by remember(host) { mutableIntStateOf(host.length) }
    Text(
        tailText(host, fontSize),
        modifier = Modifier.testTag("link-host"),
        style = TasksType.title,
        color = TasksTheme.colors.ink,
        maxLines = 2,
        overflow = TextOverflow.Clip,
        onTextLayout = { result ->
            if (result.hasVisualOverflow && fontSize > 1) {
                // On overflow, the value becomes the character offset where the last visible line
                // ends, minus 2, clamped to the range 1 to fontSize - 1. For example, a value of
                // 60 with the last visible line ending at 50 gives 48, while a line end of 70
                // would give 68, clamped to 59. Each pass shrinks the value by at least one, so
                // layout settles once the text fits or the value reaches 1.
                fontSize = (result.getLineEnd(result.lineCount - 1, visibleEnd = true) - 2).coerceIn(1, fontSize - 1)
            }
        },
    )
}
