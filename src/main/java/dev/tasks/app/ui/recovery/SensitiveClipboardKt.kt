package dev.tasks.app.ui.recovery

/** How long a copied secret may sit on the clipboard before this app takes it back. */
const val CLIP_CLEAR_MS: Long = 60_000

/** Whether the clipboard's current text is still the one this app copied. */
internal fun stillOurClip(
    current: CharSequence?,
    ours: String,
): Boolean = current?.toString() == ours
