package dev.tasks.app.ui.qr

import uniffi.tasks_core.CoreException
import uniffi.tasks_core.ParsedLink
import uniffi.tasks_core.parseAnyLink

const val SCAN_NOT_A_CODE = "That isn't a Kromba code."
const val SCAN_INVITE_NOT_PAIRING = "That's an invite to a list, not a code for pairing. Scan it in Join with a link."
const val SCAN_PAIRING_NOT_INVITE = "That code pairs a device, not a list. Scan it in Pair with your other device."

/**
 * Decides what a decoded QR [text] means for the scanner opened for [target]: the link it carries
 * when it is the right kind, or a message saying why it is not taken.
 */
internal fun routeScan(text: String, target: ScanTarget): ScanResult {
    val link = try {
        parseAnyLink(text.trim())
    } catch (_: CoreException) {
        return ScanResult.Message(SCAN_NOT_A_CODE)
    }
    return when {
        target == ScanTarget.JOIN_LIST && link is ParsedLink.Invite -> ScanResult.Accept(link)
        target == ScanTarget.PAIR_DEVICE && link is ParsedLink.Pair -> ScanResult.Accept(link)
        link is ParsedLink.Invite -> ScanResult.Message(SCAN_INVITE_NOT_PAIRING)
        else -> ScanResult.Message(SCAN_PAIRING_NOT_INVITE)
    }
}
