package dev.tasks.app.ui.sheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.tasks.app.sync.AccountBeingDeletedException
import dev.tasks.app.sync.Inviter
import dev.tasks.app.sync.relayLimitText
import dev.tasks.app.ui.qr.QrCode
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.InviteKind
import uniffi.tasks_core.OpenInvite

/** How often an open invite sheet moves its invites on. */
const val INVITE_POLL_MS = 3000L

const val INVITE_WAITING = "Send this link to the person you want to add, or let them scan the code. You'll approve them here."

/** The text for a failure to make or move an invite. */
fun inviteErrorText(e: Throwable): String = when (e) {
    is AccountBeingDeletedException -> "Your account is being deleted."
    else -> relayLimitText(e) ?: "Couldn't reach the relay. Try again."
}

/**
 * Invites someone to the list [name]: its link as text and as a QR code, and, for each person
 * who opened it, the code they read out with Approve and Decline. The open invite of the list is
 * reused; one is made when there is none. [myName] and [onMyNameChange] read and set the name the
 * others see for this member.
 */
@Composable
fun InviteSheet(
    name: String,
    inviter: Inviter,
    myName: suspend () -> String?,
    onMyNameChange: suspend (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()
    var invite by remember { mutableStateOf<OpenInvite?>(null) }
    var steps by remember { mutableStateOf<Map<String, HostStep>>(emptyMap()) }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var savedName by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }
    var joined by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        savedName = runCatching { myName() }.getOrNull()
        draft = savedName.orEmpty()
    }
    // The list's open invite, or a new one when none is open.
    suspend fun listInvite() = inviter.open().firstOrNull { it.kind == InviteKind.LIST } ?: inviter.create()
    LaunchedEffect(inviter) {
        invite = try {
            listInvite()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem = inviteErrorText(e)
            null
        }
        // Moves every open invite on while the sheet shows; a failed pass keeps the last steps.
        while (true) {
            try {
                val reached = inviter.pass()
                val open = inviter.open().mapTo(HashSet()) { it.mailboxId }
                if (reached.values.any { it == HostStep.Done }) joined = true
                // A step shows until its invite closes or a later step replaces it.
                steps = steps.filterKeys { it in open } + reached.filterValues { it != HostStep.Done }
                // A declined, used or expired invite's link is refused now: a working one shows.
                if (invite?.let { it.mailboxId !in open } == true) invite = listInvite()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
            delay(INVITE_POLL_MS)
        }
    }

    fun act(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        problem = null
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                problem = inviteErrorText(e)
            } finally {
                busy = false
            }
        }
    }

    Sheet(onDismiss = onDismiss, title = "Invite to $name") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Your name on this list", style = TasksType.body, color = colors.muted)
            NameField(draft, { draft = it }, "Name others see", "invite-my-name", onDone = {})
            if (draft.isNotBlank() && draft.trim() != savedName) {
                SheetButton("Save", "invite-save-name", enabled = !busy) {
                    act {
                        onMyNameChange(draft.trim())
                        savedName = draft.trim()
                    }
                }
            }
            invite?.let { open ->
                Text(INVITE_WAITING, style = TasksType.body, color = colors.ink)
                QrCode(open.link, Modifier.width(240.dp))
                SelectionContainer {
                    Text(open.link, style = TasksType.date, color = colors.muted, modifier = Modifier.testTag("invite-link"))
                }
            }
            for ((mailboxId, step) in steps) {
                InviteStepRow(inviter, mailboxId, step, busy) { block ->
                    act {
                        block()
                        // Answered: the buttons go until the next pass says where it stands.
                        steps = steps - mailboxId
                    }
                }
            }
            if (joined) Text("They joined the list.", style = TasksType.body, color = colors.ink)
            problem?.let {
                Text(it, color = colors.danger, style = TasksType.body, modifier = Modifier.testTag("invite-error"))
            }
        }
    }
}

/** One person's progress through an invite, with Approve and Decline once they show a code. */
@Composable
private fun InviteStepRow(
    inviter: Inviter,
    mailboxId: String,
    step: HostStep,
    busy: Boolean,
    act: (suspend () -> Unit) -> Unit,
) {
    val colors = TasksTheme.colors
    when (step) {
        is HostStep.Confirm -> {
            val looked by produceState<String?>(null, mailboxId) { resolveInviteName(step.name, inviter, mailboxId) }
            val who = step.name.ifBlank { looked ?: "Someone" }
            Text(
                "$who wants to join. Check they read you this code:",
                style = TasksType.body,
                color = colors.ink,
            )
            Text(step.code, style = TasksType.title, color = colors.ink, modifier = Modifier.testTag("invite-code"))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SheetButton("Approve", "invite-approve", enabled = !busy) {
                    act { inviter.approve(mailboxId).getOrThrow() }
                }
                SheetButton("Decline", "invite-decline", enabled = !busy, primary = false) {
                    act { inviter.revoke(mailboxId) }
                }
            }
        }
        HostStep.WrongCode ->
            Text("The code didn't match, so nobody was added.", style = TasksType.body, color = colors.danger)
        is HostStep.PostKey, HostStep.Waiting, HostStep.Done -> {}
    }
}
