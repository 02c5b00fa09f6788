package dev.tasks.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.DeviceRow
import dev.tasks.app.sync.SyncHub

/**
 * React on each account read: when the account goes from absent to present,
 * a recovery finished. Recheck the hub, count the read and, if devices were
 * recovered, leave settings and start checking them.
 */
fun handleRecoveredDevices(
    hadNow: Boolean,
    account: AccountKeeper?,
    hub: SyncHub,
    uAccountRead: MutableState<Boolean>,
    uLastHad: MutableState<Boolean?>,
    showSecureFor: MutableState<String?>,
    uRecoveryReads: MutableIntState,
    uOnSettings: MutableState<Boolean>,
    uRecoveredDevices: MutableState<List<DeviceRow>?>,
    uUnpairedAfterRecovery: MutableState<Boolean>,
    uCheckingDevices: MutableState<Boolean>,
) {
    if (!uAccountRead.value) return
    // A null last value never counts as a recovery; it only becomes true or false after this read.
    val hadLast = uLastHad.value
    // This is stored before the check, so each call compares with the previous read.
    uLastHad.value = hadNow
    // Had none before, has one now: a recovery finished.
    if (hadLast != false || !hadNow) return
    // Still securing: point the secure screen at the account.
    if (account?.securing?.value == true) {
        showSecureFor.value = "\u0000account"
    }
    hub.recheck()
    // The count grows even when nothing was recovered.
    val reads = uRecoveryReads.value + 1
    uRecoveryReads.value = reads
    val recovered = AppAccount.takeRecovered()
    // The hub is rechecked and the read is counted even when the list is empty.
    if (recovered.isEmpty()) return
    uOnSettings.value = false
    uRecoveredDevices.value = recovered
    uUnpairedAfterRecovery.value = false
    uCheckingDevices.value = true
}
