/*
 * Runs account deletion as one Compose page that moves through DeleteStep values: loading,
 * password confirm, next-owner picks for shared lists, email and code, then following the running
 * deletion that control.state reports. DeleteAccountScreen keeps every step's data in remembered
 * state and sends each relay call through act, which lets only one request run at a time and turns
 * a thrown exception into an error line. A LaunchedEffect first chooses the starting step from
 * control, so an account already deleting goes to RUNNING and one deleted from another device goes
 * to ELSEWHERE. The password has to pass nextOwners before toCode is reached, and confirmDelete
 * then sends email, code, password and the frozen picks together. Running, Picks and DangerButton
 * only draw what they are given, and report taps back through callbacks; the picks map is shared
 * between the PICK step and the NeedsPicks state inside RUNNING.
 */
package dev.tasks.app.ui.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.tasks.app.sync.DeletionState
import dev.tasks.app.sync.NextOwnerChoice
import dev.tasks.app.ui.recovery.PasswordField
import dev.tasks.app.ui.settings.personName
import dev.tasks.app.ui.sheet.SheetButton
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import uniffi.tasks_core.DeletionPick
import uniffi.tasks_core.Role as MemberRole

/**
 * User-facing copy for the steps below; DELETE_TITLE and DELETE_CONFIRM hold the same text but
 * serve as the page title and the button label.
 */
const val DELETE_BODY =
    "This removes your lists from all your phones."
const val DELETE_SHARED =
    "A list you share stays with the members on it: you pick who owns it next. " +
        "A handover that is made stays made, even if deleting stops partway."
const val DELETE_LATER =
    "A phone that is offline is cleared when it next connects. A phone on an " +
        "older version of Tallyo is cleared once it updates."
const val DELETE_UNOPENED =
    "These lists can't be opened on this phone. They'll be removed from it, but " +
        "not from the relay:"
const val DELETE_TITLE = "Delete account"
const val DELETE_CONFIRM = "Delete account"
const val DELETE_CANCEL = "Cancel"
const val DELETE_PASSWORD_FIELD = "Your password"
const val DELETE_PASSWORD_WRONG = "That password isn't right."
const val DELETE_PICK_BODY =
    "Pick who owns each list you share once you're gone. Admins are listed first."
const val DELETING = "Deleting your account…"
const val DELETE_WAITING_BODY =
    "Open Tallyo on it to let it know, or delete without it: it is cleared when " +
        "it next connects."
const val DELETE_ANYWAY = "Delete anyway"
const val DELETE_CODE_MAYBE =
    "If that is your account's email, a code is on its way. Enter it to delete " +
        "your account."

const val DELETE_STUCK =
    "Couldn't finish deleting your account. Contact support at help.tallyo.example."
const val DELETE_EMAIL_BODY = "Enter your account's email. We'll send a code there."

/**
 * Used only on the CODE step while weakChallenge is false, so the email shown came from
 * control.email() rather than being typed in.
 */
fun deleteCodeSentText(email: String): String =
    "We sent a code to $email. Enter it to delete your account."
const val FINISH_DELETING = "Finish deleting"
const val DELETE_CLOSE = "Close"

const val NOT_ME = "Not me"
const val DELETE_RETRYING = "Couldn't reach the relay. Tallyo keeps trying."

/**
 * In ELSEWHERE and FINISH this gets startedElsewhere.orEmpty(), so a missing name yields the text
 * with nothing before "started".
 */
fun startedDeletingText(device: String): String =
    "$device started deleting your account."
const val NOT_ME_BODY =
    "This can't be undone. Your account stays locked at the relay until it's " +
        "deleted, and this phone can't make, join or share lists."

fun waitingForText(device: String): String = "Waiting for $device"
fun nextOwnerTitle(list: String): String = "$list: next owner"

/**
 * The delete-account screen: confirm, pick next owners, enter a code, then
 * follow the running deletion, as steps of one page.
 */
@Composable
fun DeleteAccountScreen(
    control: DeleteAccountControl,
    onClose: () -> Unit,
) {
    // Bound to this composition, so leaving the screen cancels any request still running inside
    // act.
    val scope = rememberCoroutineScope()
    // Stays LOADING until the resume LaunchedEffect assigns the real starting step.
    var step by remember { mutableStateOf(DeleteStep.LOADING) }
    var unopened by remember { mutableStateOf<List<String>>(emptyList()) }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Busy flag set by act; it disables the buttons and makes goBack do nothing while a request
    // runs.
    var working by remember { mutableStateOf(false) }
    // Set only during resume, by the also inside the when, when another device began the deletion.
    var startedElsewhere by remember { mutableStateOf<String?>(null) }
    // Trimmed value from control.email(); an empty string means no email is known and forces the
    // CODE_EMAIL step.
    var email by remember { mutableStateOf("") }
    // Once set to true it is never reset, so a later trip back to toCode goes straight to
    // CODE_EMAIL again.
    var weakChallenge by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // The next-owner picks taken on this screen.
    var choices by remember { mutableStateOf<List<NextOwnerChoice>>(emptyList()) }
    // listId to chosen memberId, kept across PICK and RUNNING so earlier answers survive new
    // NeedsPicks rounds.
    var picks by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The picks frozen when toCode ran and sent with confirmDelete; empty means there were no
    // shared lists, which goBack uses to return to CONFIRM.
    var authPicks by remember { mutableStateOf<List<DeletionPick>>(emptyList()) }
    val deletion by control.state.collectAsStateWithLifecycle()

    // Runs one request at a time, with the busy flag held and a failure shown.
    fun act(work: suspend () -> Unit) {
        // A second tap while a request is in flight is dropped instead of queued.
        if (working) return
        working = true
        error = null
        scope.launch {
            try {
                work()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so leaving the screen shows no error; finally still
                // clears the busy flag.
                throw cancelled
            } catch (e: Exception) {
                // Every other exception collapses into one message, and the exception itself is
                // discarded.
                error = "Couldn't reach the relay. Try again."
            } finally {
                working = false
            }
        }
    }

    suspend fun sendCode() {
        // A false result shows the same message as a thrown exception; on success the old code is
        // cleared so stale digits don't carry over to the new code.
        if (control.sendCode(email)) {
            code = ""
            step = DeleteStep.CODE
        } else {
            error = "Couldn't reach the relay. Try again."
        }
    }

    // Without a known email, or once one was typed in, ask for the email first.
    suspend fun toCode(chosen: List<DeletionPick>) {
        authPicks = chosen
        // A typed-in email always goes back through CODE_EMAIL, so it can be checked or changed
        // before another code is sent.
        if (email.isEmpty() || weakChallenge) {
            weakChallenge = true
            step = DeleteStep.CODE_EMAIL
            return
        }
        sendCode()
    }

    // Default every unanswered list to its first candidate, which the
    // relay has already put the admins ahead of.
    fun preselect(fresh: List<NextOwnerChoice>) {
        // Example: picks {A→m1}; fresh lists A (m2, m3), B (m4), C (no candidates) give {B→m4}; A
        // keeps m1, and C stays unanswered, which keeps the continue button disabled.
        val preferred =
            fresh
                .filter { it.listId !in picks && it.candidates.isNotEmpty() }
                .associate { it.listId to it.candidates.first().memberId }
        // The preferred keys are all absent from picks, so the merge never overwrites an answer
        // the user gave.
        picks = picks + preferred
    }

    // Resume: an account already deleting shows RUNNING, never the confirm
    // screen. An answer we could not read falls back to the confirm screen.
    LaunchedEffect(control) {
        // Keyed on control, so this runs once for each control instance.
        step = try {
            when {
                control.inProgress() -> {
                    // keepGoing is called before the step becomes RUNNING.
                    control.keepGoing()
                    DeleteStep.RUNNING
                }
                // also stores the device name as a side effect; a null result falls through to the
                // else branch.
                control.startedElsewhere()?.also { startedElsewhere = it } != null ->
                    DeleteStep.ELSEWHERE
                else -> {
                    // unopened and email are read only on the path that ends at the confirm
                    // screen.
                    unopened = control.unopened()
                    email = control.email().trim()
                    DeleteStep.CONFIRM
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // A failure from any call lands on CONFIRM, keeping whichever of unopened and email
            // had been read before it.
            DeleteStep.CONFIRM
        }
    }

    // Null unless the running deletion is asking for next owners.
    val pickState = (deletion as? DeletionState.NeedsPicks)
    // Keyed on the choices list, so each new set from the relay runs preselect again without
    // dropping earlier answers.
    LaunchedEffect(pickState?.choices) {
        pickState?.choices?.let { fresh -> preselect(fresh) }
    }
    // One back rule for both the system back and the on-screen chevron.
    val backable = step != DeleteStep.RUNNING
    val goBack: () -> Unit = {
        if (!working) {
            // The code steps are checked first, so back there moves one step back instead of
            // closing.
            if (step == DeleteStep.CODE || step == DeleteStep.CODE_EMAIL) {
                // From the code steps, go back to where the deletion was started.
                error = null
                // authPicks is empty only when nextOwners found no shared lists, so PICK was never
                // shown.
                step = if (authPicks.isEmpty()) DeleteStep.CONFIRM else DeleteStep.PICK
            } else if (backable) {
                onClose()
            }
        }
    }
    // Always enabled, so the system back goes through goBack on every step, including while
    // working.
    BackHandler { goBack() }

    Box(Modifier.fillMaxSize().background(TasksTheme.colors.ground), Alignment.TopStart) {
        // During RUNNING, onBack is null rather than goBack.
        AccountPage(
            title = DELETE_TITLE,
            testTag = "delete-account-page",
            onBack = if (backable) goBack else null,
        ) {
            when (step) {
                DeleteStep.LOADING -> AccountProgress("Loading…")

                DeleteStep.CONFIRM -> {
                    AccountText(DELETE_BODY, "delete-account-body")
                    AccountText(DELETE_SHARED)
                    AccountText(DELETE_LATER)
                    if (unopened.isNotEmpty()) {
                        AccountText(DELETE_UNOPENED, "delete-unopened")
                        // Each unopened list by name.
                        unopened.forEach { AccountText(it, "delete-unopened-list") }
                    }
                    DeletePasswordField(password) {
                        password = it
                        error = null
                    }
                    AccountError(error)
                    DangerButton(DELETE_CONFIRM, "delete-account-confirm", !working) {
                        act {
                            // nextOwners gives three outcomes: null for a wrong password, an empty
                            // list when nothing is shared, or the lists that need a next owner.
                            val needs = control.nextOwners(password)
                            if (needs == null) {
                                error = DELETE_PASSWORD_WRONG
                            } else if (needs.isEmpty()) {
                                toCode(emptyList())
                            } else {
                                choices = needs
                                // choices is set first so the PICK step can draw it; preselect
                                // fills in the default answers.
                                preselect(needs)
                                step = DeleteStep.PICK
                            }
                        }
                    }
                    SheetButton(DELETE_CANCEL, "delete-account-cancel", primary = false, onClick = onClose)
                }

                DeleteStep.PICK -> {
                    AccountText(DELETE_PICK_BODY)
                    Picks(choices, picks) { list, person -> picks = picks + (list to person) }
                    AccountError(error)
                    // Enabled only when every listed choice has an answer; preselect leaves lists
                    // with no candidates unanswered.
                    val ready = !working && choices.all { it.listId in picks }
                    DangerButton(DELETE_CONFIRM, "delete-account-continue", ready) {
                        act {
                            // getValue depends on ready having required every listId to be in
                            // picks.
                            toCode(choices.map { DeletionPick(it.listId, picks.getValue(it.listId)) })
                        }
                    }
                    SheetButton(DELETE_CANCEL, "delete-account-cancel", primary = false, onClick = onClose)
                }

                DeleteStep.CODE_EMAIL -> {
                    AccountText(DELETE_EMAIL_BODY)
                    // Editing the email clears any earlier error.
                    EmailStep(email, { email = it; error = null }, error, working) {
                        act { sendCode() }
                    }
                    SheetButton(DELETE_CANCEL, "delete-account-cancel", primary = false, onClick = onClose)
                }

                DeleteStep.CODE -> {
                    // A typed-in email may not be the account's, so the body
                    // then does not promise that a code was sent.
                    val body = if (weakChallenge) DELETE_CODE_MAYBE else deleteCodeSentText(email)
                    CodeStep(code, { code = it; error = null }, error, working, {
                        act {
                            // confirmDelete returns null on success, or a message that is shown as
                            // the error.
                            val failure = control.confirmDelete(email, code, password, authPicks)
                            if (failure == null) {
                                step = DeleteStep.RUNNING
                            } else {
                                error = failure
                            }
                        }
                    }, {
                        // Resend reuses sendCode, which clears the code typed so far.
                        act { sendCode() }
                    }, body)
                    SheetButton(DELETE_CANCEL, "delete-account-cancel", primary = false, onClick = onClose)
                }

                DeleteStep.ELSEWHERE -> {
                    AccountText(startedDeletingText(startedElsewhere.orEmpty()), "delete-elsewhere")
                    AccountError(error)
                    // Goes through no request, so it only moves on to the password step.
                    DangerButton(FINISH_DELETING, "delete-finish", !working) {
                        error = null
                        step = DeleteStep.FINISH
                    }
                    SheetButton(NOT_ME, "delete-not-me", primary = false, onClick = {
                        act {
                            // If notMe throws, the step stays ELSEWHERE and act shows the error.
                            control.notMe()
                            step = DeleteStep.NOT_ME
                        }
                    })
                }

                DeleteStep.FINISH -> {
                    AccountText(startedDeletingText(startedElsewhere.orEmpty()), "delete-elsewhere")
                    DeletePasswordField(password) {
                        password = it
                        error = null
                    }
                    AccountError(error)
                    DangerButton(FINISH_DELETING, "delete-finish-confirm", !working) {
                        act {
                            // finish reports a rejected password as false; a thrown exception goes
                            // through act.
                            if (control.finish(password)) {
                                step = DeleteStep.RUNNING
                            } else {
                                error = DELETE_PASSWORD_WRONG
                            }
                        }
                    }
                    // Cancel here returns to ELSEWHERE instead of closing the screen.
                    SheetButton(DELETE_CANCEL, "delete-account-cancel", primary = false, onClick = { error = null; step = DeleteStep.ELSEWHERE })
                }

                DeleteStep.NOT_ME -> {
                    AccountText(NOT_ME_BODY, "delete-not-me-body")
                    SheetButton(DELETE_CLOSE, "delete-not-me-close", primary = false, onClick = onClose)
                }

                // Answers given while running go into the same picks map; onPicked turns the
                // answered lists into DeletionPick values.
                DeleteStep.RUNNING ->
                    Running(deletion, picks, working, error, { list, person ->
                        picks = picks + (list to person)
                    }, { answered ->
                        act {
                            // getValue relies on Running enabling Continue only when every list in
                            // state.choices has a pick.
                            control.pick(answered.map { DeletionPick(it.listId, picks.getValue(it.listId)) })
                        }
                    }) {
                        // deleteAnyway runs through act, so it is guarded by the busy flag like
                        // every other request.
                        act { control.deleteAnyway() }
                    }
            }
        }
    }
}

/** The password that confirms the deletion. */
@Composable
private fun DeletePasswordField(
    value: String,
    onChange: (String) -> Unit,
) {
    // Done on the keyboard does nothing here.
    PasswordField(value, onChange, DELETE_PASSWORD_FIELD, "delete-account-password", ImeAction.Done) {}
}

/** What the relay asks while a deletion is running: pick, wait, or give up. */
@Composable
private fun Running(
    state: DeletionState,
    picks: Map<String, String>,
    working: Boolean,
    error: String?,
    onPick: (String, String) -> Unit,
    onPicked: (List<NextOwnerChoice>) -> Unit,
    onAnyway: () -> Unit,
) {
    // Waiting, NeedsPicks, Retrying and Stuck each get their own content; any other state shows
    // only the progress line.
    when (state) {
        is DeletionState.Waiting -> {
            AccountProgress(DELETING)
            // Each phone the deletion is waiting for, by name.
            state.devices.forEach { AccountText(waitingForText(it), "delete-waiting") }
            AccountText(DELETE_WAITING_BODY)
            AccountError(error)
            DangerButton(DELETE_ANYWAY, "delete-anyway", !working, onAnyway)
        }
        is DeletionState.NeedsPicks -> {
            AccountText(DELETE_PICK_BODY)
            Picks(state.choices, picks, onPick)
            AccountError(error)
            // The same readiness rule as the PICK step: the button stays off until every list has
            // a pick.
            val ready = !working && state.choices.all { it.listId in picks }
            SheetButton("Continue", "delete-account-continue", ready) { onPicked(state.choices) }
        }
        // The relay couldn't be reached; the deletion keeps retrying.
        is DeletionState.Retrying -> {
            AccountProgress(DELETING)
            AccountText(DELETE_RETRYING, "delete-retrying")
        }
        is DeletionState.Stuck -> {
            AccountProgress(DELETING)
            AccountText(DELETE_STUCK, "delete-stuck")
        }
        else -> AccountProgress(DELETING)
    }
}

/** One radio group per shared list, to pick its next owner. */
@Composable
private fun Picks(
    choices: List<NextOwnerChoice>,
    picks: Map<String, String>,
    onPick: (listId: String, memberId: String) -> Unit,
) {
    // Each choice gives a heading and a group of rows, one row per candidate.
    val colors = TasksTheme.colors
    choices.forEach { choice ->
        Text(nextOwnerTitle(choice.listName), color = colors.muted, style = TasksType.body)
        // selectableGroup marks the rows as one group, so accessibility services treat them as one
        // radio set.
        Column(Modifier.selectableGroup()) {
            // Ranked by the relay: admins first.
            choice.candidates.forEach { person ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .focusRing()
                        .selectable(
                            selected = picks[choice.listId] == person.memberId,
                            role = Role.RadioButton,
                            onClick = { onPick(choice.listId, person.memberId) },
                        )
                        .testTag("delete-pick-${choice.listId}-${person.memberId}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null, so taps go only to the Row's selectable and the radio
                    // button just reflects the current pick.
                    RadioButton(
                        selected = picks[choice.listId] == person.memberId,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = colors.accent),
                    )
                    Spacer(Modifier.width(8.dp))
                    // Both the ADMIN and OWNER roles get the same " (admin)" suffix.
                    Text(
                        personName(person) +
                            if (person.role == MemberRole.ADMIN || person.role == MemberRole.OWNER) " (admin)" else "",
                        color = colors.ink,
                        style = TasksType.body,
                    )
                }
            }
        }
    }
}

/**
 * Full-width button in the danger colour; when disabled it turns faint and its clickable stops
 * responding, while still showing its label.
 */
@Composable
private fun DangerButton(
    label: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colours = TasksTheme.colors
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .focusRing()
            .background(if (enabled) colours.danger else colours.faint, RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The label stays white whether the button is enabled or not.
        Text(label, color = Color.White, style = TasksType.body)
    }
}
