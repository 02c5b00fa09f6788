/*
 * Shows and edits a shared list's membership from the closures and data in PeopleUi. personActions
 * works out what the current user may do to each member from the two roles. PersonRow then drops
 * any action whose closure is null and offers the rest in a menu. A chosen action goes through
 * act: role changes run at once through runAction, while remove, transfer and leave first set a
 * Confirm gate that shows a dialog, and runConfirm clears it before running. PeopleSheet owns the
 * busy, problem, confirming and name-draft state and passes it to these helpers, so only one
 * operation runs at a time and the last failure is shown under the list.
 */
package dev.tasks.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.list.HeaderButton
import dev.tasks.app.ui.sheet.NameField
import dev.tasks.app.ui.sheet.Sheet
import dev.tasks.app.ui.sheet.SheetButton
import dev.tasks.app.ui.sheet.isMemberName
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Role

const val LeaveConfirmBody =
    "You're taken off the list and your devices stop syncing it. The others keep it. What's already here stays, read-only. To come back, you'll need a new invite."
const val OwnerConfirmBody = "You'll stay an admin. Only the owner can delete the list or change roles."
const val RemoveConfirmBody = "They stop syncing and the list gets a new key. They keep what they already downloaded."
/**
 * Shown only when ui.prompt is set, a changeKey closure exists and the list has not been removed.
 */
const val RotationPromptText = "A device left this list. Change the key so it can't read new tasks."

/** The name others see, or a placeholder when there is none. */
fun personName(member: MemberInfo): String = member.name?.trim()?.takeIf { it.isNotEmpty() } ?: "No name yet"

/**
 * Used both for the sheet's own title and for the heading drawn inside its scrolling body.
 */
fun peopleTitle(list: String): String = "$list: members"

fun removeConfirmTitle(name: String, list: String): String = "Remove $name from $list?"

/**
 * A null or blank name falls back to "this person", not personName's placeholder, so "  " on list
 * Groceries gives "Remove this person from Groceries?".
 */
fun removeConfirmTitle(member: MemberInfo, list: String): String =
    removeConfirmTitle(member.name?.trim()?.takeIf { it.isNotEmpty() } ?: "this person", list)

fun leaveConfirmTitle(list: String): String = "Leave $list?"

fun ownerConfirmTitle(name: String, list: String): String = "Make $name the owner of $list?"

/**
 * Same fallback as removeConfirmTitle, so a nameless member reads "Make this person the owner of
 * …?".
 */
fun ownerConfirmTitle(member: MemberInfo, list: String): String =
    ownerConfirmTitle(member.name?.trim()?.takeIf { it.isNotEmpty() } ?: "this person", list)

/** What [me] may do to [member]. Nobody acts on a removed list or an inactive member. */
fun personActions(member: MemberInfo, me: Role?, removed: Boolean = false): List<PersonAction> {
    if (removed || !member.active) return emptyList()
    // On your own row only LEAVE can be offered, and only to an admin or plain member; an owner or
    // an unknown (null) role gets nothing.
    if (member.isYou) {
        // The owner has to hand the list over before leaving it.
        return if (me != null && me != Role.OWNER) listOf(PersonAction.LEAVE) else emptyList()
    }
    // The owner can act on anyone but another owner. An admin can only remove plain members, so
    // me=ADMIN facing another ADMIN gives an empty list.
    return when (me) {
        Role.OWNER -> when (member.role) {
            Role.OWNER -> emptyList()
            Role.ADMIN -> listOf(PersonAction.REMOVE_ADMIN, PersonAction.MAKE_OWNER, PersonAction.REMOVE)
            Role.MEMBER -> listOf(PersonAction.MAKE_ADMIN, PersonAction.MAKE_OWNER, PersonAction.REMOVE)
        }
        Role.ADMIN -> if (member.role == Role.MEMBER) listOf(PersonAction.REMOVE) else emptyList()
        Role.MEMBER -> emptyList()
        null -> emptyList()
    }
}

/**
 * Each action needs one closure in ui, and a null closure hides that action from every row.
 */
private fun available(action: PersonAction, ui: PeopleUi): Boolean = when (action) {
    PersonAction.MAKE_ADMIN, PersonAction.REMOVE_ADMIN -> ui.setRole != null
    PersonAction.MAKE_OWNER -> ui.transfer != null
    PersonAction.REMOVE -> ui.remove != null
    PersonAction.LEAVE -> ui.leave != null
}

/** The list's member settings, working from [ui] alone.
 *
 *  Everything the screen can do arrives as a closure in [ui]. */
@Composable
fun PeopleSheet(listName: String, ui: PeopleUi, onDismiss: () -> Unit) {
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()

    // Picks the first member flagged as you, whether or not they are active; the name editor below
    // checks active separately.
    val selfMember = ui.members.firstOrNull { it.isYou }
    // Remembered without a key, so typed text survives recomposition. The effect below overwrites
    // it, unsaved edits included, whenever the stored name changes to a non-null value.
    val draft = remember { mutableStateOf(selfMember?.name ?: "") }
    // Follow a rename of this member that arrives from elsewhere.
    LaunchedEffect(selfMember?.name) { selfMember?.name?.let { draft.value = it } }

    // Holds the message of the last failed operation, or null after a success.
    val problem = remember { mutableStateOf<String?>(null) }
    // True from the moment an operation is launched until it returns; it disables buttons and
    // makes runAction ignore new requests.
    val busy = remember { mutableStateOf(false) }
    // The pending confirmation. Non-null means the dialog below is showing.
    val confirming = remember { mutableStateOf<Confirm?>(null) }

    Sheet(onDismiss = onDismiss, title = peopleTitle(listName)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(peopleTitle(listName), style = TasksType.title, color = colors.ink)

            if (ui.prompt && ui.changeKey != null && !ui.removed) {
                Text(
                    RotationPromptText,
                    style = TasksType.body,
                    color = colors.ink,
                    modifier = Modifier.testTag("people-prompt"),
                )
                SheetButton(
                    "Change key",
                    "people-change-key",
                    enabled = !busy.value,
                    onClick = {
                        val change = ui.changeKey
                        runAction(scope, busy, problem, "Couldn't change the key.") { change!!() }
                    },
                )
            }

            // Only active members get a row.
            ui.members.filter { it.active }.forEach { member ->
                PersonRow(member, ui) { action -> act(ui, scope, busy, problem, confirming, member, action) }
            }

            // Inviting is offered only to an owner or admin, and never on a removed list.
            if (ui.invite != null && !ui.removed && (ui.myRole == Role.OWNER || ui.myRole == Role.ADMIN)) {
                SheetButton("Invite someone", "people-invite", primary = false, onClick = ui.invite)
            }

            // The name editor appears only for your own active membership on a list that has not
            // been removed.
            if (selfMember != null && selfMember.active && !ui.removed) {
                Text("Your name on this list", style = TasksType.body, color = colors.muted)
                NameField(
                    draft.value,
                    { draft.value = it },
                    "Name others see",
                    "people-my-name",
                    onDone = { saveName(draft, ui, scope, busy, problem) },
                )
                // Enabled only for a valid name, when idle and when the trimmed draft differs from
                // the stored name: stored "Ana" with draft "Ana " trims to "Ana" and stays
                // disabled, while a null stored name lets any valid draft through.
                SheetButton(
                    "Save",
                    "people-save-name",
                    enabled = isMemberName(draft.value) &&
                        !busy.value &&
                        draft.value.trim() != selfMember.name,
                    onClick = { saveName(draft, ui, scope, busy, problem) },
                )
            }

            // Stays visible until the next operation succeeds, because runAction sets problem to
            // null on success.
            problem.value?.let {
                Text(it, style = TasksType.body, color = colors.danger, modifier = Modifier.testTag("people-problem"))
            }
        }
    }

    // Drawn outside the Sheet and shown whenever a gate is pending, with the accent colour for an
    // owner transfer and the danger colour otherwise.
    confirming.value?.let { gate ->
        val (title, body, confirmLabel) = when (gate) {
            is Confirm.Remove -> Triple(removeConfirmTitle(gate.member, listName), RemoveConfirmBody, "Remove")
            is Confirm.Owner -> Triple(ownerConfirmTitle(gate.member, listName), OwnerConfirmBody, "Make owner")
            // Leave is a single object, so it is matched by value rather than with is.
            Confirm.Leave -> Triple(leaveConfirmTitle(listName), LeaveConfirmBody, "Leave")
        }
        // Dismissing or cancelling only clears the gate; no operation runs.
        AlertDialog(
            onDismissRequest = { confirming.value = null },
            title = { Text(title) },
            text = { Text(body) },
            confirmButton = {
                TextButton(
                    onClick = { runConfirm(gate, ui, confirming, scope, busy, problem) },
                    modifier = Modifier.testTag("people-confirm"),
                ) { Text(confirmLabel, color = if (gate is Confirm.Owner) colors.accent else colors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirming.value = null }, modifier = Modifier.testTag("people-cancel")) {
                    Text("Cancel")
                }
            },
        )
    }
}

/** Run one interface operation at a time. A second tap while the first is in
 *  flight does nothing, so a double tap cannot send two of them. */
private fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    failure: String,
    operation: suspend () -> Result<Unit>,
) {
    // Checked and set on the calling thread before launching, so a second tap made before the
    // coroutine starts is already refused.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // The result replaces any earlier message, either the given failure text or null.
        problem.value = if (operation().isFailure) failure else null
        busy.value = false
    }
}

private fun saveName(
    draft: MutableState<String>,
    ui: PeopleUi,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    // onDone from the keyboard skips the Save button's checks, so an invalid name is dropped here.
    // An unchanged name is not checked and is sent again.
    if (!isMemberName(draft.value)) return
    runAction(scope, busy, problem, "Couldn't save your name.") { ui.setName(draft.value.trim()) }
}

private fun act(
    ui: PeopleUi,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    confirming: MutableState<Confirm?>,
    member: MemberInfo,
    action: PersonAction,
) {
    when (action) {
        // Role changes run at once; the others ask first.
        PersonAction.MAKE_ADMIN -> ui.setRole?.let { set ->
            runAction(scope, busy, problem, "Couldn't change their role.") { set(member.memberId, Role.ADMIN) }
        }
        PersonAction.REMOVE_ADMIN -> ui.setRole?.let { set ->
            runAction(scope, busy, problem, "Couldn't change their role.") { set(member.memberId, Role.MEMBER) }
        }
        // Only opens the dialog; the transfer itself waits for runConfirm.
        PersonAction.MAKE_OWNER -> confirming.value = Confirm.Owner(member)
        PersonAction.REMOVE -> confirming.value = Confirm.Remove(member)
        PersonAction.LEAVE -> confirming.value = Confirm.Leave
    }
}

private fun runConfirm(
    gate: Confirm,
    ui: PeopleUi,
    confirming: MutableState<Confirm?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    // The dialog closes before the operation starts, so its outcome shows in the sheet. If another
    // operation is still busy, runAction returns and this confirmed action is dropped.
    confirming.value = null
    when (gate) {
        is Confirm.Remove -> ui.remove?.let { remove ->
            runAction(scope, busy, problem, "Couldn't remove them.") { remove(gate.member.memberId) }
        }

        is Confirm.Owner -> ui.transfer?.let { transfer ->
            runAction(scope, busy, problem, "Couldn't change the owner.") { transfer(gate.member.memberId) }
        }

        // Leaving acts on yourself, so no member id is passed.
        Confirm.Leave -> ui.leave?.let { leave ->
            runAction(scope, busy, problem, "Couldn't leave the list.") { leave() }
        }
    }
}

@Composable
private fun PersonRow(
    member: MemberInfo,
    ui: PeopleUi,
    onAction: (PersonAction) -> Unit,
) {
    val colors = TasksTheme.colors
    val name = personName(member)
    // Keep only actions this screen can carry out, so the menu never opens empty.
    val actions = personActions(member, ui.myRole, ui.removed).filter { available(it, ui) }
    // Each row keeps its own menu state, so opening one row's menu does not open another's.
    val open = remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .testTag("person-${member.memberId}"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            name,
            style = TasksType.body,
            // A member without a name reads muted.
            color = if (member.name.isNullOrBlank()) colors.muted else colors.ink,
            modifier = Modifier.weight(1f),
        )
        // Plain members get no badge.
        when (member.role) {
            Role.OWNER -> Text("Owner", style = TasksType.body, color = colors.muted)
            Role.ADMIN -> Text("Admin", style = TasksType.body, color = colors.muted)
            Role.MEMBER -> Unit
        }
        if (member.isYou) Text("You", style = TasksType.body, color = colors.muted)
        if (actions.isNotEmpty()) {
            Box(modifier = Modifier.testTag("person-menu-${member.memberId}")) {
                // The accessibility label reuses the displayed name, so a nameless member reads
                // "No name yet options".
                HeaderButton("\u22ef", "$name options") { open.value = true }
                DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                    // Each item closes the menu before handing its action to act, so the menu is
                    // gone before any dialog opens.
                    actions.forEach { action ->
                        DropdownMenuItem(
                            text = { Text(action.label) },
                            onClick = {
                                open.value = false
                                onAction(action)
                            },
                            modifier = Modifier.testTag("person-action-${action.name}"),
                        )
                    }
                }
            }
        }
    }
}
