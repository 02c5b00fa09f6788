/*
 * Shows a full-width row under the app bar that offers a newer app version, with Not now and
 * Download banner buttons. The buttons only call the given callbacks, so hiding the banner or
 * starting the download is up to the caller.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType

/** The banner under the app bar that offers a newer version of the app. */
@Composable
fun UpdateBanner(onDownload: () -> Unit, onNotNow: () -> Unit) {
    val colors = TasksTheme.colors
    // Start padding is 16dp but end padding only 8dp, because the last button's own horizontal
    // padding adds to the end.
    Row(
        modifier = Modifier.fillMaxWidth().background(colors.surface2).padding(start = 16.dp, end = 8.dp).testTag("update-banner"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // weight(1f) lets the message take the room the two buttons leave, which keeps the buttons
        // at the end of the row.
        Text("A new version of Kromba is available.", color = colors.ink, style = TasksType.body, modifier = Modifier.weight(1f))
        BannerButton("Not now", "update-not-now", colors.muted, onNotNow)
        BannerButton("Download", "update-download", colors.accent, onDownload)
    }
}
