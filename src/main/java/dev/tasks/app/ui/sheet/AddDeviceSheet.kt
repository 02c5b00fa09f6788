/*
 * Runs the host side of pairing another device of the same account. On start it keeps one device
 * invite: pairingChoice picks the newest VAULT invite, the others are revoked, and a new one is
 * made when none is left. A loop then polls every INVITE_POLL_MS. Each time it decides from the
 * pass result, whether the invite is gone and its recorded outcome: pairing is finished, a fresh
 * invite replaces the old one, or a new step shows. The sheet draws one of three views from the
 * shared invite, step and paired state. Approve and Cancel set busy so both buttons stay locked
 * while either runs.
 */
package dev.tasks.app.ui.sheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.tasks.app.sync.InviteOutcome
import dev.tasks.app.sync.Inviter
import dev.tasks.app.ui.qr.QrCode
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.InviteKind
import uniffi.tasks_core.OpenInvite

const val ADD_DEVICE_SCAN = "On your other device, open Pair with your other device and scan this code, or enter the 6-digit code."
const val ADD_DEVICE_CHECK = "Check your other device shows this code:"
const val ADD_DEVICE_DONE = "Your other device is paired."

/** Keeps the newest open device invite and revokes the older ones. */
fun pairingChoice(open: List<OpenInvite>): PairingChoice {
    // Only VAULT invites count, so open list invites from the same inviter are never kept or
    // revoked here.
    val vault = open.filter { it.kind == InviteKind.VAULT }
    // "Newest" means last in the order that open() returns. With no device invite this is null,
    // and the caller then makes a new one.
    val keep = vault.lastOrNull()
    // The check uses identity (!==), so only the kept object is left out. For example, with vault
    // invites a, b and c, c is kept and the revoke list is a's and b's mailbox ids.
    return PairingChoice(keep, vault.filter { it !== keep }.map { it.mailboxId })
}

/**
 * Adds another device of this account: shows a device invite as a QR code and a typed code, then
 * the code the other device shows, to approve. An open device invite is reused.
 */
@Composable
fun AddDeviceSheet(inviter: Inviter, onDismiss: () -> Unit) {
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()
    var invite by remember { mutableStateOf<OpenInvite?>(null) }
    // The last host step worth showing. While it is null or not Confirm, the QR view shows
    // whenever an invite exists.
    var step by remember { mutableStateOf<HostStep?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var paired by remember { mutableStateOf(false) }

    // Keyed on inviter, so a different inviter starts over. Leaving the sheet cancels the effect,
    // and the poll loop with it.
    LaunchedEffect(inviter) {
        invite = try {
            val choice = pairingChoice(inviter.open())
            // The older invites are revoked before the invite is reused or made, so this sheet
            // leaves one device invite open.
            choice.revoke.forEach { inviter.revoke(it) }
            choice.keep ?: inviter.createDevicePairing(true)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that closing the sheet stops the effect instead of
            // showing as a failure.
            throw e
        } catch (e: CoreException.UnpairInProgress) {
            // An unpair still in progress gets its own text; every other failure goes through
            // inviteErrorText.
            problem = "An unpair is still running. Try again once it's done."
            null
        } catch (e: Exception) {
            problem = inviteErrorText(e)
            null
        }
        // Without an invite the poll never starts. id is a var because a replacement invite
        // changes the mailbox being watched.
        var id = invite?.mailboxId ?: return@LaunchedEffect
        // The loop ends only once paired; until then it runs until the effect is cancelled.
        while (!paired) {
            try {
                // From the pass, only this invite's entry is read; null means the pass had nothing
                // for it.
                val reached = inviter.pass()[id]
                // Looked at before the outcome is read: an Approve that ended the invite meanwhile has its outcome by then.
                val gone = inviter.invite(id) == null
                // How the invite ended, also when the background pass ended it first.
                val ended = inviter.outcomes.value[id]
                when {
                    // Either a Done step from this pass or a Joined outcome counts as paired.
                    reached == HostStep.Done || ended is InviteOutcome.Joined -> paired = true
                    // A wrong code, an expired invite or one the other device let go: a new code
                    // shows, under the line that says why when the codes didn't match.
                    reached == HostStep.WrongCode || ended != null || gone -> {
                        // The mismatch line comes back only when the recorded outcome is
                        // WrongCode. An expired or dropped invite clears the step, so the new code
                        // shows without that line.
                        step = HostStep.WrongCode.takeIf { ended == InviteOutcome.WrongCode }
                        // id is switched in the same step, so the next pass watches the
                        // replacement invite.
                        invite = inviter.createDevicePairing(true).also { id = it.mailboxId }
                    }
                    // Either nothing new, or a Waiting that follows a mismatch. The WrongCode step
                    // is kept so the mismatch line stays until the other device gets further.
                    reached == null || (reached == HostStep.Waiting && step == HostStep.WrongCode) -> {}
                    else -> step = reached
                }
            } catch (e: CancellationException) {
                // Any other failure is swallowed and tried again on the next tick, and the shown
                // state is kept.
                throw e
            } catch (_: Exception) {
            }
            // No delay once paired, so the loop ends at once.
            if (!paired) delay(INVITE_POLL_MS)
        }
    }

    Sheet(onDismiss = onDismiss, title = "Add a device") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // These are local copies of the delegated state so that the type checks below can
            // smart-cast, for example to read shown.code.
            val open = invite
            val shown = step
            // The order of the cases matters: paired wins over everything, then Confirm, then the
            // QR view.
            when {
                paired -> Text(ADD_DEVICE_DONE, style = TasksType.body, color = colors.ink, modifier = Modifier.testTag("add-device-done"))
                shown is HostStep.Confirm -> {
                    Text(ADD_DEVICE_CHECK, style = TasksType.body, color = colors.ink)
                    Text(shown.code, style = TasksType.title, color = colors.ink, modifier = Modifier.testTag("add-device-code"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SheetButton("Approve", "add-device-approve", enabled = !busy) {
                            busy = true
                            problem = null
                            scope.launch {
                                // Only a failure sets the problem text. On success nothing changes
                                // here, and the poll picks up Done or Joined.
                                inviter.approve(open!!.mailboxId).onFailure { problem = inviteErrorText(it) }
                                busy = false
                            }
                        }
                        // Turns the request down: the invite is let go, the other device's wait ends, and
                        // the poll above shows a new code.
                        SheetButton("Cancel", "add-device-cancel", enabled = !busy, primary = false) {
                            busy = true
                            scope.launch {
                                // This revoke is not wrapped in try or runCatching.
                                inviter.revoke(open!!.mailboxId)
                                // Clearing both drops the Confirm view at once. No code shows
                                // until the poll finds the old id gone and sets a new invite.
                                step = null
                                invite = null
                                busy = false
                            }
                        }
                    }
                }
                open != null -> {
                    Text(ADD_DEVICE_SCAN, style = TasksType.body, color = colors.ink)
                    // The QR code carries the invite link and is drawn 240dp wide.
                    QrCode(open.link, Modifier.width(240.dp))
                    // The typed code shows only when the invite carries one.
                    open.code?.let {
                        Text(it, style = TasksType.title, color = colors.ink, modifier = Modifier.testTag("add-device-pair-code"))
                    }
                    // The mismatch line sits under the new code, which the poll has already
                    // swapped in.
                    if (shown == HostStep.WrongCode) {
                        Text("The codes didn't match. Try again on your other device.", style = TasksType.body, color = colors.danger)
                    }
                }
            }
            // The problem line shows under whichever view is up, the done text included.
            problem?.let {
                Text(it, color = colors.danger, style = TasksType.body, modifier = Modifier.testTag("add-device-error"))
            }
        }
    }
}
