package dev.tasks.app.sync

import uniffi.tasks_core.HostStep

const val PAIR_REQUEST_OPEN = "Open"

/**
 * The first pending pair [HostStep.Confirm] whose mailbox is not in
 * [noticed], as the banner's (mailbox id, text). null while the sheet is
 * open. Pure, so the whole decision is testable without a vault.
 */
fun pairingNotice(
    steps: Map<String, HostStep>,
    noticed: Set<String>,
    sheetOpen: Boolean,
): Pair<String, String>? {
    // The open sheet already lists these confirmations, so no banner is raised.
    if (sheetOpen) return null
    // The map's iteration order decides which confirmation wins, so the result is stable only for
    // an ordered map.
    val (mailbox, step) = steps.entries.firstOrNull { (mailbox, step) ->
        step is HostStep.Confirm && mailbox !in noticed
    } ?: return null
    // A blank or whitespace-only name falls back to "Someone".
    val who = (step as HostStep.Confirm).name.ifBlank { null } ?: "Someone"
    return mailbox to "$who wants to pair. Check the code in Add a device."
}

/**
 * The mailboxes of pending pair confirmations the open sheet shows;
 * empty while the sheet is closed. Pure, so it is testable without a vault.
 */
fun seenOnTheSheet(
    steps: Map<String, HostStep>,
    sheetOpen: Boolean,
): Set<String> =
    if (sheetOpen) steps.filterValues { it is HostStep.Confirm }.keys else emptySet()
