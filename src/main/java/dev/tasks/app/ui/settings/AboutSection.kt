/*
 * Builds the About block of settings: a header, the version line, a full-width "Check for updates"
 * row, and then the outcome of the last check. updateResultLine turns the UpdateResult into the
 * status text. AboutSection shows that text, and adds a Download button only when the result is
 * Available, handing its latest version to onDownload.
 */
package dev.tasks.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.list.BannerButton
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import dev.tasks.app.update.UpdateResult

const val UPDATE_FAILED_TEXT = "Couldn't check for updates. Try again."
const val UPDATE_UP_TO_DATE_TEXT = "You have the latest version."

/** The line shown under "Check for updates", or null when there is nothing to report. */
fun updateResultLine(result: UpdateResult?): String? = when (result) {
    UpdateResult.UpToDate -> UPDATE_UP_TO_DATE_TEXT
    is UpdateResult.Available -> "A new version of Kromba is available."
    UpdateResult.Failed -> UPDATE_FAILED_TEXT
    // Skipped and no result both give null, so AboutSection draws no status line for either.
    UpdateResult.Skipped, null -> null
}

/**
 * It emits its children one after another without a container of its own, so the caller's layout
 * decides how they stack.
 */
@Composable
internal fun AboutSection(about: AboutUi) {
    val colors = TasksTheme.colors
    Text("ABOUT", color = colors.muted, style = TasksType.headerLabel)
    Spacer(Modifier.height(8.dp))
    Text(
        "Version ${about.versionName}",
        color = colors.ink,
        modifier = Modifier.testTag("about-version"),
        style = TasksType.body,
    )
    // fillMaxWidth and the 44dp minimum height make the whole row the tap target, and padding
    // comes after clickable so the padded area also responds to taps.
    Text(
        "Check for updates",
        color = colors.accent,
        modifier = Modifier
            .testTag("about-check")
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .focusRing()
            .clickable(role = Role.Button, onClick = about.onCheck)
            .padding(vertical = 10.dp),
        style = TasksType.body,
    )
    // The status Text is only composed when updateResultLine returns a line.
    updateResultLine(about.result)?.let {
        Text(it, color = colors.muted, modifier = Modifier.testTag("about-result"), style = TasksType.body)
    }
    (about.result as? UpdateResult.Available)?.let { result ->
        BannerButton(
            label = "Download",
            testTag = "about-download",
            color = colors.accent,
        ) { about.onDownload(result.latest) }
    }
}
