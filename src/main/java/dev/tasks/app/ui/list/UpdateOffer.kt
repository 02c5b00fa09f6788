package dev.tasks.app.ui.list

/** A newer version is on offer: [onDownload] fetches it, [onNotNow] hides this offer. */
class UpdateOffer(
    val onDownload: () -> Unit,
    val onNotNow: () -> Unit,
)
