/*
 * A Compose screen lists the user's other paired devices and lets them unpair one at a time, but
 * only after a recovery check reports that recovery has finished. The rows start from the list
 * passed in. The integer `reads` drives reloading: each increment re-runs `load`, and it rises
 * once when polling ends and once after every unpair attempt. Confirming the dialog sets `busy`
 * and launches `unpair` in the screen's coroutine scope. `busy` hides every other unpair button
 * and disables the footer until the attempt ends.
 */
package dev.tasks.app.ui.recovery

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import dev.tasks.app.sync.DeviceRow
import dev.tasks.app.ui.settings.RowButton
import dev.tasks.app.ui.settings.unpairConfirmTitle
import dev.tasks.app.ui.settings.unpairFailedText
import dev.tasks.app.ui.sheet.SheetButton
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val OTHER_DEVICES_TITLE = "Do you still have these?"

/** The picker's body. */
const val OTHER_DEVICES_BODY = "If one was lost or stolen, unpair it. It keeps syncing your lists " +
    "until you do."

const val OTHER_DEVICES_UNPAIR = "Unpair"

const val OTHER_DEVICES_DONE = "Done"

const val OTHER_DEVICES_KEEP = "Keep them all"

/** How often the screen checks whether recovery is still running. */
const val OTHER_DEVICES_RECOVERING_POLL_MS = 1000L

/** Shown while recovery is still running. */
const val RECOVER_PROGRESS = "Getting your lists back\u2026"

/**
 * `list` may be null, which shows no rows until a load succeeds. `unpair` gets a device id and
 * returns false on failure. `anyUnpaired` only picks the footer label.
 */
@Composable
fun OtherDevicesScreen(
    list: List<DeviceRow>?,
    load: suspend () -> List<DeviceRow>,
    recovering: suspend () -> Boolean,
    unpair: suspend (String) -> Boolean,
    anyUnpaired: Boolean,
    onUnpairStarted: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()
    // Seeded once by `remember` without a key, so later values of `list` are not picked up; only
    // `load` results replace the rows.
    var rows by remember { mutableStateOf(list ?: emptyList()) }
    // Each change triggers a fresh read of the device list.
    var reads by remember { mutableIntStateOf(0) }
    // Id of the device being unpaired; non-null means an unpair is in flight.
    var busy by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // The row awaiting confirmation; non-null shows the dialog.
    var pending by remember { mutableStateOf<DeviceRow?>(null) }
    // Stays true until polling sees recovery end; while true, no unpair buttons appear and the
    // progress text shows.
    var waiting by remember { mutableStateOf(true) }

    BackHandler(onBack = onClose)
    // Keyed on Unit, so it runs once per entry into composition. Example: checks return true,
    // true, false, giving about two 1000 ms delays before `waiting` turns false and `reads` goes
    // from 0 to 1.
    LaunchedEffect(Unit) {
        // Poll until recovery is done; a failed check counts as still recovering.
        while (true) {
            val stillRecovering = try {
                recovering()
            } catch (cancelled: CancellationException) {
                // Rethrown so that leaving the screen stops the loop instead of being counted as
                // still recovering.
                throw cancelled
            } catch (_: Exception) {
                true
            }
            if (!stillRecovering) break
            delay(OTHER_DEVICES_RECOVERING_POLL_MS)
        }
        waiting = false
        reads++
    }
    // Also runs at first composition with `reads` at 0, so `load` is called before recovery ends
    // and again afterwards. A newer increment cancels a load still in progress.
    LaunchedEffect(reads) {
        // A failed read keeps the rows already shown.
        rows = try {
            load()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            rows
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("other-devices")
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            OTHER_DEVICES_TITLE,
            color = colors.ink,
            style = TasksType.title,
            modifier = Modifier
                .semantics { heading() }
                .testTag("other-devices-title"),
        )
        Text(
            OTHER_DEVICES_BODY,
            color = colors.ink,
            style = TasksType.body,
            modifier = Modifier.testTag("other-devices-body"),
        )
        // Each row shows "Unpairing…" if it is the busy device, an unpair button if nothing is
        // busy and recovery is done, and otherwise just its name.
        rows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .testTag("other-device-${row.id}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    row.name,
                    color = colors.ink,
                    style = TasksType.body,
                    modifier = Modifier.weight(1f),
                )
                // Only one device can be unpaired at a time.
                if (busy == row.id) Text(
                    "Unpairing\u2026",
                    color = colors.muted,
                    style = TasksType.body,
                    modifier = Modifier.testTag("other-device-unpairing-${row.id}"),
                ) else if (busy == null && !waiting) RowButton(
                    "Unpair",
                    "Unpair ${row.name}",
                    colors.danger,
                    tag = "other-device-unpair-${row.id}",
                ) {
                    // Tapping only records the choice; unpairing waits for confirmation in the
                    // dialog.
                    pending = row
                }
            }
        }
        if (waiting) Text(
            RECOVER_PROGRESS,
            color = colors.muted,
            style = TasksType.body,
            modifier = Modifier.testTag("other-devices-progress"),
        )
        // Set only by a failed unpair and cleared when the next unpair is confirmed.
        problem?.let { problem ->
            Text(
                problem,
                color = colors.danger,
                style = TasksType.body,
                modifier = Modifier.testTag("other-devices-problem"),
            )
        }
        // Disabled while an unpair is in flight, so the screen cannot be closed from here
        // mid-request; the back handler still calls `onClose`.
        SheetButton(
            otherDevicesFooter(anyUnpaired),
            testTag = "other-devices-close",
            enabled = busy == null,
            onClick = { onClose() },
        )
    }
    // Dismissing or cancelling clears `pending` without calling `unpair`.
    pending?.let { target ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text(unpairConfirmTitle(target.name)) },
            text = { Text("It will stop syncing your lists.") },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("confirm-unpair"),
                    onClick = {
                        pending = null
                        busy = target.id
                        problem = null
                        scope.launch {
                            // Busy is always cleared and the list re-read, whatever the outcome.
                            try {
                                // Called before `unpair`, so the caller hears of every attempt,
                                // including ones that fail.
                                onUnpairStarted()
                                val ok = unpair(target.id)
                                // A false result and a thrown exception both end in the same
                                // failure message.
                                if (!ok) {
                                    problem = unpairFailedText(target.name)
                                }
                            } catch (cancelled: CancellationException) {
                                // Cancellation is passed on, but `finally` still runs, so `busy`
                                // is cleared and `reads` raised even when the scope is cancelled.
                                throw cancelled
                            } catch (_: Exception) {
                                problem = unpairFailedText(target.name)
                            } finally {
                                busy = null
                                // Reloading after every outcome lets the list reflect what
                                // actually happened, whether the device was removed or stayed.
                                reads++
                            }
                        }
                    },
                ) {
                    Text(
                        "Unpair",
                        color = colors.danger,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { pending = null },
                ) {
                    Text("Cancel")
                }
            },
        )
    }
}

/** Footer label: "Done" once a device was unpaired, otherwise "Keep them all". */
fun otherDevicesFooter(anyUnpaired: Boolean): String = if (anyUnpaired) "Done" else "Keep them all"
