/*
 * Shows a photo attachment full screen in a dialog. A producer coroutine decodes the PhotoSource,
 * either bytes in memory or a file on disk, into an ImageBitmap. The layout shows nothing, the
 * image or an error text, depending on whether that decode is pending, done or failed. Share and
 * Save call the exporter's callbacks directly. Both Close and a dismiss request call onClose.
 */
package dev.tasks.app.ui.attachments

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-screen viewer for a photo attachment: the title and byline over the image, with Share and
 * Save when an [exporter] is given, and Close. The image is decoded off the main thread.
 */
@Composable
internal fun PhotoViewer(
    name: String,
    byline: String,
    source: PhotoSource,
    exporter: Exporter?,
    onClose: () -> Unit,
) {
    val colors = TasksTheme.colors
    // Null while decoding; a failed decode ends as Result.failure.
    val image by produceState<Result<ImageBitmap>?>(null, source) {
        // Decoding runs on the IO dispatcher and restarts whenever source changes. runCatching
        // turns any thrown decode error into a failure.
        value = withContext(Dispatchers.IO) {
            runCatching {
                // BitmapFactory returns null for data it cannot decode. error() turns that null
                // into an exception, so it ends as a failure rather than a null that would read as
                // still decoding.
                val bitmap = when (source) {
                    is PhotoSource.InMemory -> BitmapFactory.decodeByteArray(source.bytes, 0, source.bytes.size)
                    is PhotoSource.OnDisk -> BitmapFactory.decodeFile(source.file.path)
                } ?: error("not an image")
                bitmap.asImageBitmap()
            }
        }
    }
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen instead of keeping the
    // platform's narrower default width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(colors.ground).testTag("photo-viewer")) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title column whatever width the buttons leave, so a long
                // name wraps (up to two lines) instead of pushing the buttons off the row.
                Column(Modifier.weight(1f)) {
                    Text(name, style = TasksType.title, color = colors.ink, maxLines = 2)
                    if (byline.isNotEmpty()) {
                        Text(
                            byline,
                            modifier = Modifier.testTag("viewer-byline"),
                            style = TasksType.date,
                            color = colors.muted,
                        )
                    }
                }
                // Without an exporter only Close is shown.
                exporter?.let {
                    ViewerAction("Share", "photo-share", it.share)
                    ViewerAction("Save", "photo-save-copy", it.save)
                }
                ViewerAction("Close", "photo-close", onClose)
            }
            Box(Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                val shown = image
                when {
                    // While the decode is pending, the box stays empty.
                    shown == null -> {}
                    // getOrThrow cannot throw here because isSuccess was just checked.
                    shown.isSuccess ->
                        Image(
                            bitmap = shown.getOrThrow(),
                            contentDescription = name,
                            modifier = Modifier.fillMaxSize().testTag("photo-image"),
                            contentScale = ContentScale.Fit,
                        )
                    else -> Text("Couldn't show this photo.", style = TasksType.body, color = colors.muted)
                }
            }
        }
    }
}
