package dev.tasks.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.sync.Inviter
import dev.tasks.app.sync.Inviters
import dev.tasks.app.sync.SyncPort
import dev.tasks.app.ui.sheet.AddDeviceSheet
import java.util.concurrent.CancellationException

/**
 * Hosts [RootScreen] and the Showcase overlay on top of it.
 *
 * [inviters] is the factory for the current vault's [Inviter] (see [AddDeviceHost]).
 */
@Composable
fun MainActivity(onLock: suspend () -> Unit, inviters: Inviters) {
  // Local so the FAB can pop the overlay open.
  var overlayOpen by remember { mutableStateOf(false) }
  var addDeviceOpen by remember { mutableStateOf(false) }
  var encryptionCheckupOpen by remember { mutableStateOf(false) }
  // The Add Device modal sits AFTER RootScreen in composition so it lays out as the top
  // overlay while presented.
  RootScreen(
    modifier = Modifier,
    onLock = onLock,
    onShowShowcase = { overlayOpen = true },
    addDeviceState = AddDeviceFabState(
        offer = AddDeviceFabOffer(),
        onTap = { addDeviceOpen = true },
    ),
    addSourceState = AddSourceFabState(
        onTap = null,
    ),
    encryptionCheckupState = EncryptionCheckupFabState(
        onTap = { encryptionCheckupOpen = !encryptionCheckupOpen },
        active = encryptionCheckupOpen,
    ),
    passphraseVisible = !encryptionCheckupOpen,
  )
  // Later siblings draw on top, so the Showcase overlay sits above both modals.
  if (encryptionCheckupOpen) {
    AddEncryptionCheckupHost(
        presented = true,
        onDismiss = { encryptionCheckupOpen = false },
    )
  }
  if (addDeviceOpen) {
    AddDeviceHost(inviters = inviters, onDismiss = { addDeviceOpen = false })
  }
  if (overlayOpen) {
    sealedDebugShowcase(onClose = { overlayOpen = false })
  }
}

/**
 * Shows the Add Device sheet for the opened vault. Renders nothing while no vault is
 * open or the [Inviter] is still loading; dismisses itself if loading the [Inviter] fails.
 */
@Composable
private fun AddDeviceHost(inviters: Inviters, onDismiss: () -> Unit) {
  val vault = VaultHolder.opened() ?: return
  var inviter by remember { mutableStateOf<Inviter?>(null) }
  var failed by remember { mutableStateOf(false) }
  // Keyed on the vault, so a different opened vault starts a fresh load.
  LaunchedEffect(vault) {
    try {
      // If the vault is not a SyncPort, the cast throws and is caught below, so the sheet
      // dismisses itself.
      inviter = inviters.forVault(vault as SyncPort)
    } catch (e: CancellationException) {
      // Rethrown so cancellation when the vault changes or the host leaves composition is not
      // treated as a failure.
      throw e
    } catch (e: Exception) {
      failed = true
    }
  }
  // Dismisses from an effect, not during composition; runs once when failed turns true.
  LaunchedEffect(failed) {
    if (failed) {
      onDismiss()
    }
  }
  // Nothing is drawn until the Inviter has loaded.
  val current = inviter ?: return
  AddDeviceSheet(current, onDismiss)
}
