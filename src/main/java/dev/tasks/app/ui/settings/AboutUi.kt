package dev.tasks.app.ui.settings

import dev.tasks.app.update.LatestVersion
import dev.tasks.app.update.UpdateResult

/** What the About row shows: the version, a check, and what came of the check. */
data class AboutUi(
    val versionName: String,
    val result: UpdateResult?,
    /** Called with the latest version when Download is tapped. */
    val onDownload: (LatestVersion) -> Unit = {},
    val onCheck: () -> Unit,
)
