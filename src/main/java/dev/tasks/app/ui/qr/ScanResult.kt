package dev.tasks.app.ui.qr

import uniffi.tasks_core.ParsedLink

/** What a decoded QR string means to the UI: a link to accept, or a message to show. */
internal sealed class ScanResult {
    data class Accept(val link: ParsedLink) : ScanResult()
    /**
     * Shown to the person; nothing is accepted.
     */
    data class Message(val text: String) : ScanResult()
}
