package dev.tasks.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.data.deviceName
import dev.tasks.app.sync.PairJoinPort
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.Unpairer
import dev.tasks.app.ui.settings.DevicesUi
import dev.tasks.app.ui.settings.deviceRows
import dev.tasks.app.ui.settings.pairingButtons
import dev.tasks.app.ui.settings.unpairBlockers
import dev.tasks.app.ui.settings.unpairMessages
import dev.tasks.app.ui.settings.unreachableMessages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uniffi.tasks_core.VaultDevice

/**
 * Builds the Devices section model for the open vault, or null when no vault is open. Sync,
 * device and list state is re-read whenever the vault status, the unpair report or the refresh
 * counter changes; a failed read keeps the previous value.
 */
@Composable
fun devicesUi(hub: SyncHub, unpairer: Unpairer, scope: CoroutineScope, onAddDevice: (() -> Unit)?, onPair: (() -> Unit)?, onUnpaired: (String) -> Unit = {}): DevicesUi? {
    val port = VaultHolder.opened() ?: return null
    val context = LocalContext.current
    // Remembered per context, so the handler is not rebuilt on every recomposition.
    val deviceRenameHandler = remember(context) { deviceName(context) }
    val vaultStatus by hub.vaultStatus.collectAsStateWithLifecycle()
    val unpairReport by unpairer.report.collectAsStateWithLifecycle()
    // Bumped after an unpair so the vault data is re-read.
    var refresh by remember { mutableIntStateOf(0) }
    var devices by remember { mutableStateOf<List<VaultDevice>>(emptyList()) }
    var removed by remember { mutableStateOf(false) }
    var listNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var syncEnabled by remember { mutableStateOf<Boolean?>(null) }
    var lanVisible by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(port, vaultStatus, unpairReport, refresh) {
        // Each read has its own try, so one failing call doesn't stop the others from updating.
        syncEnabled = try {
            port.syncInfo().configured
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so when a key change restarts
            // this effect the old run stops instead of being treated as a failed read.
            throw e
        } catch (e: Exception) {
            syncEnabled
        }
        // A port that is not a PairJoinPort yields null here, not the previous value.
        lanVisible = try {
            (port as? PairJoinPort)?.hasOtherDevices()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lanVisible
        }
        devices = try {
            port.devices()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            devices
        }
        listNames = try {
            // If a listId appears twice, the name from the last entry wins.
            port.vaultLists().associate { it.listId to it.name }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            listNames
        }
        removed = try {
            port.removed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            removed
        }
    }
    val pairing = pairingButtons(syncEnabled, lanVisible)
    val deviceRows = deviceRows(devices, deviceRenameHandler)
    val unpairMessages = unpairMessages(devices, unpairReport) +
        unreachableMessages(devices, unpairReport, listNames)
    // A pairing button is hidden when its callback is null or when pairingButtons turns it off.
    return DevicesUi(
        devices = deviceRows,
        unpairMessages = unpairMessages,
        removalInFlight = removed,
        addDevice = onAddDevice.takeIf { pairing.addDevice },
        pairWithOther = onPair.takeIf { pairing.pairWithOther },
        onUnpair = { deviceId ->
            devices.firstOrNull { it.deviceId == deviceId }?.let { device ->
                scope.launch {
                    // Only ids in the current device list start an unpair, and the name is taken
                    // from that list.
                    unpairer.unpair(deviceId, device.name)
                    // Bumping the counter restarts the effect even when the unpair report is
                    // unchanged. If unpair throws, neither this nor onUnpaired runs.
                    refresh++
                    onUnpaired(deviceId)
                }
            }
        },
        unpairBlockers = unpairBlockers(devices, unpairReport),
    )
}
