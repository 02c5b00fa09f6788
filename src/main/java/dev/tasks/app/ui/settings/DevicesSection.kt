/*
 * Turns the vault's device list and an unpair report into the Devices part of Settings. Plain
 * functions map VaultDevice lists and UnpairReport results to DeviceRowUi rows and user-facing
 * sentences. DevicesSection draws a DevicesUi: device rows, problem messages, "unpair too" buttons
 * and the pairing buttons. Its only local state is the row awaiting unpair confirmation.
 * Confirming clears that row and passes its id to ui.unpair.
 */
package dev.tasks.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.tasks.app.sync.UnpairBlocked
import dev.tasks.app.sync.UnpairFailure
import dev.tasks.app.sync.UnpairReport
import dev.tasks.app.sync.isUnpaired
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import uniffi.tasks_core.VaultDevice

/**
 * Id of the local row when no vault device is flagged as this device. That row never gets an
 * Unpair button, so this id never reaches ui.unpair.
 */
internal const val THIS_DEVICE_ROW = "this-device"

internal const val AddDeviceLabel = "Add a device"
internal const val PairWithOtherLabel = "Pair with your other device"

// An unknown (null) state shows neither button.
internal fun pairingButtons(vaultSyncOn: Boolean?, hasOtherDevices: Boolean?) =
    PairingButtons(
        addDevice = vaultSyncOn == true,
        pairWithOther = hasOtherDevices == false,
    )

// This device comes first, named from its vault row when there is one and
// otherwise from its own Settings name. The other devices that are still paired
// follow, sorted by name and then id.
internal fun deviceRows(devices: List<VaultDevice>, thisName: String): List<DeviceRowUi> {
    // Only the first device flagged thisDevice is used. A blank Settings name becomes "This
    // phone".
    val local = devices.firstOrNull { it.thisDevice }
        ?.let { DeviceRowUi(it.vaultDeviceId, deviceName(it), true, false) }
        ?: DeviceRowUi(
            THIS_DEVICE_ROW,
            thisName.trim().ifEmpty { "This phone" },
            true,
            false,
        )
    // Rows with a pending unpair that isUnpaired does not yet count stay listed and are marked as
    // unpairing. Sorting ignores case, so "bob" follows "Alice", and equal names fall back to id
    // order.
    val others = devices.filterNot { it.thisDevice || isUnpaired(it) }
        .map { DeviceRowUi(it.vaultDeviceId, deviceName(it), false, it.unpair != null) }
        .sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
    // The local row is always first, so an empty device list still yields one row.
    return listOf(local) + others
}

// An empty name falls back to the id prefix, never blank.
internal fun deviceName(device: VaultDevice): String =
    device.name.trim().ifEmpty { "Device ${device.vaultDeviceId.take(4)}" }

internal fun unpairConfirmTitle(name: String) = "Unpair $name?"

/**
 * Used as the body of the confirmation dialog for every unpair, whether started from a row or a
 * blocker button.
 */
internal const val UnpairConfirmBody =
    "It stops syncing, and every list it was on gets a new key. " +
        "It keeps what it already downloaded."

internal const val UnpairedDeviceText = "This device was unpaired from your other devices."

// One row per device that others are waiting on. A blocker that is this device
// or is itself unpairing gets no row.
internal fun unpairBlockers(devices: List<VaultDevice>, report: UnpairReport): List<DeviceRowUi> {
    val byId = devices.associateBy { it.vaultDeviceId }
    // Blocked entries for this device or an already-unpaired one are dropped before their
    // waitingFor ids are read.
    val leaving = devices.filter { it.thisDevice || isUnpaired(it) }.map { it.vaultDeviceId }.toSet()
    // distinct keeps one row for a device that several blocked devices wait on.
    return report.blocked
        .filterNot { it.vaultDeviceId in leaving }
        .flatMap(UnpairBlocked::waitingFor)
        .distinct()
        .mapNotNull { id ->
            val device = byId[id]
            when {
                // An id missing from the device list still gets a row, named from the first four
                // characters of its id.
                device == null -> DeviceRowUi(id, "Device ${id.take(4)}", false, false)
                // This check uses unpair != null, which is wider than the isUnpaired test that
                // builds leaving.
                device.thisDevice || device.unpair != null -> null // folds silently
                else -> DeviceRowUi(id, deviceName(device), false, false)
            }
        }
}

internal fun unpairUnreachableText(list: String, name: String) =
    "None of your other devices has $list, so $name can't be removed from it."

// Each entry is `<vaultDeviceId>/<listId>`; entries without a list id are
// skipped. Names come from the devices and lists the caller already holds.
internal fun unreachableMessages(
    devices: List<VaultDevice>,
    report: UnpairReport,
    listNames: Map<String, String>,
): List<String> {
    val byId = devices.associateBy { it.vaultDeviceId }
    // For "d1/l7", deviceId is "d1" and listId is "l7". With no slash, the whole entry becomes
    // deviceId and listId is empty, so the entry is skipped.
    return report.unreachable.mapNotNull { pair ->
        val deviceId = pair.substringBefore('/')
        // With more than one slash, everything after the first slash becomes the list id.
        val listId = pair.substringAfter('/', "")
        // A missing or blank list name reads "a list".
        if (listId.isEmpty()) null else unpairUnreachableText(
            list = listNames[listId]?.trim()?.takeIf { it.isNotEmpty() } ?: "a list",
            name = byId[deviceId]?.let(::deviceName) ?: "Device ${deviceId.take(4)}",
        )
    }
}

// A failed unpair names the device, never the step.
internal fun unpairFailedText(name: String) =
    "Couldn't finish unpairing $name. It will continue when you're back online."

internal fun unpairBlockedText(other: String, name: String) =
    "$other needs to open the app once before $name can be unpaired."

internal fun unpairTooLabel(other: String) = "Unpair $other too"

internal const val RecoveryRotateFailedText =
    "Couldn't make your new recovery phrase. It will try again."

// Devices that are leaving (this one, or ones already unpaired) drop out of the
// messages, unless their failure is a readmission. Recovery failures collapse
// into one sentence.
internal fun unpairMessages(devices: List<VaultDevice>, report: UnpairReport): List<String> {
    val byId = devices.associateBy { it.vaultDeviceId }
    // A failure whose empty id is not a recovery step is named "a device".
    fun nameFor(id: String): String = when {
        id.isEmpty() -> "a device"
        else -> byId[id]?.let(::deviceName) ?: "Device ${id.take(4)}"
    }
    val leaving = devices.filter { it.thisDevice || isUnpaired(it) }.map { it.vaultDeviceId }.toSet()
    // Gives one sentence per pair of blocked device and awaited device, with no de-duplication.
    val blocked = report.blocked
        .filterNot { it.vaultDeviceId in leaving }
        .flatMap { it.waitingFor.map { other -> unpairBlockedText(nameFor(other), nameFor(it.vaultDeviceId)) } }
    // A failure counts as a recovery failure only when its device id is empty and its step is
    // "recovery" or starts with "recovery:".
    val (recovery, devicesFailed) = report.failures.partition { it.isRecoveryFailure() }
    // Order of the result: blocked sentences, then one line per failed device, then at most one
    // recovery line.
    return blocked +
        devicesFailed.filterNot {
            // distinct on the ids that follow gives one line per device, however many of its steps
            // failed.
            it.vaultDeviceId in leaving && !it.step.startsWith("readmitted")
        }.map { it.vaultDeviceId }.distinct().map { unpairFailedText(nameFor(it)) } +
        listOfNotNull(RecoveryRotateFailedText.takeIf { recovery.isNotEmpty() })
}

// A recovery step failure carries no device id.
private fun UnpairFailure.isRecoveryFailure() =
    vaultDeviceId.isEmpty() && (step == "recovery" || step.startsWith("recovery:"))

@Composable
internal fun DevicesSection(ui: DevicesUi) {
    val t = TasksTheme.colors
    // Holds the row awaiting confirmation, or null when no dialog is shown. It is kept with
    // remember, so it is lost if the activity is recreated.
    var confirming by remember { mutableStateOf<DeviceRowUi?>(null) }
    Text("DEVICES", color = t.muted, style = TasksType.headerLabel)
    Spacer(Modifier.height(8.dp))
    // An unpaired device says so and offers nothing else.
    if (ui.unpaired) {
        Text(
            UnpairedDeviceText,
            color = t.ink,
            style = TasksType.body,
            modifier = Modifier.testTag("devices-unpaired"),
        )
        // Returning here also skips the messages, both kinds of buttons and any open dialog.
        return
    }
    ui.rows.forEach { row ->
        Row(
            modifier = Modifier
                .heightIn(min = 44.dp)
                .testTag("device-row-${row.id}"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) takes the free width, which pushes the status text or button to the end
            // of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(row.name, color = t.ink, style = TasksType.body)
                if (row.thisDevice) {
                    Text(
                        "This device",
                        color = t.muted,
                        style = TasksType.body,
                    )
                }
            }
            when {
                // The local row offers no action.
                row.thisDevice -> Unit
                // Shows status text instead of a button, so an unpair already in progress cannot
                // be started again from its row.
                row.unpairing -> Text(
                    "Unpairing…",
                    color = t.muted,
                    style = TasksType.body,
                    modifier = Modifier.testTag("device-unpairing-${row.id}"),
                )
                else -> RowButton(
                    label = "Unpair",
                    description = "Unpair ${row.name}",
                    color = t.danger,
                    tag = "device-unpair-${row.id}",
                    onClick = { confirming = row },
                )
            }
        }
    }
    // Every message shares one test tag.
    ui.messages.forEach { message ->
        Text(
            message,
            color = t.danger,
            style = TasksType.body,
            modifier = Modifier.testTag("devices-problem"),
        )
    }
    // Devices an unpair is waiting on, each with its own unpair button.
    ui.blockers.forEach { blocker ->
        RowButton(
            label = unpairTooLabel(blocker.name),
            description = unpairTooLabel(blocker.name),
            color = t.danger,
            tag = "device-unpair-too-${blocker.id}",
            onClick = { confirming = blocker },
        )
    }
    // addDevice and pairWithOther are nullable callbacks. Each button is drawn only when its
    // callback is non-null.
    ui.addDevice?.let { add ->
        RowButton(AddDeviceLabel, AddDeviceLabel, t.accent, "devices-add", { add() })
    }
    ui.pairWithOther?.let { pair ->
        RowButton(
            PairWithOtherLabel,
            PairWithOtherLabel,
            t.accent,
            "devices-pair",
            { pair() },
        )
    }
    // Blocker buttons set the same state, so both paths open this dialog. Confirming clears the
    // state before calling ui.unpair, so the dialog closes even if that call fails.
    confirming?.let { device ->
        AlertDialog(
            onDismissRequest = { confirming = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = null
                        ui.unpair(device.id)
                    },
                    modifier = Modifier.testTag("confirm-unpair"),
                ) {
                    Text("Unpair", color = t.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = null }) {
                    Text("Cancel")
                }
            },
            title = { Text(unpairConfirmTitle(device.name)) },
            text = { Text(UnpairConfirmBody) },
        )
    }
}
