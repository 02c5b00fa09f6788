package dev.tasks.app.ui.account

/**
 * Records that the words (count [count], text [text]) were seen, then runs [onClose].
 */
internal suspend fun wordsBehindPasswordSeen(ui: AccountUi, count: UInt, text: String, onClose: () -> Unit) {
    // onClose runs only after wordsSeen returns; if wordsSeen throws, onClose never runs.
    ui.wordsSeen(count, text)
    onClose()
}
