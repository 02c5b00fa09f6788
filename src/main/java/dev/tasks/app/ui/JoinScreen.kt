/*
 * Joins a shared list from an invite. JoinLinkSheet gets a link by paste or by scanning and hands
 * it to onJoin. JoinScreen takes that link, asks for a member name and starts the join with
 * InviteJoiner.start. It then calls InviteJoiner.pass every three seconds, showing a code or a
 * waiting message, until a pass yields an OpenList or a non-kept JoinError ends it.
 * JoinFailedScreen shows only an error and a way back. The begin launch, the polling effect and
 * the UI branches all share JoinScreen's join, code, error and finished states.
 */
package dev.tasks.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.InviteJoinPort
import dev.tasks.app.sync.InviteJoiner
import dev.tasks.app.sync.JoinError
import dev.tasks.app.sync.JoinFailedException
import dev.tasks.app.sync.JoinProgress
import dev.tasks.app.ui.qr.ScanScreen
import dev.tasks.app.ui.qr.ScanTarget
import dev.tasks.app.ui.sheet.NameField
import dev.tasks.app.ui.sheet.Sheet
import dev.tasks.app.ui.sheet.SheetButton
import dev.tasks.app.ui.sheet.isMemberName
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import uniffi.tasks_core.CoreException

/**
 * Joining a list from an invite link: a full screen, not a sheet.
 *
 * Steps: name the membership, then either read a code out to the person who
 * invited you, or wait for them to approve. Polling runs while this screen is
 * in composition and stops once the join lands or fails for good.
 */
@Composable
fun JoinScreen(
    link: String?,
    joiner: InviteJoiner,
    onJoined: (OpenList) -> Unit,
    onBack: (mailboxId: String?) -> Unit,
    /**
     * A join already in progress, presented directly instead of naming a
     * fresh one.
     */
    resumed: InviteJoinPort? = null,
) {
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()
    // The polling effect is keyed only on join, so it calls the newest onJoined through this
    // holder and does not restart the loop when the caller passes a fresh lambda.
    val currentOnJoined by rememberUpdatedState(onJoined)

    var name by remember { mutableStateOf("") }
    // Seeding from resumed skips the name step and starts polling at once; later changes to
    // resumed are ignored because remember has no key.
    var join by remember { mutableStateOf(resumed) }
    var code by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<JoinError?>(null) }
    // Once true, this stops the polling loop and hides both the name step and the waiting step;
    // nothing shown here sets it back to false.
    var finished by remember { mutableStateOf(false) }
    // Blocks a second start while one is in flight, since both the keyboard action and the button
    // call begin.
    var starting by remember { mutableStateOf(false) }

    // Backing out passes on the mailbox of the join in progress, if any.
    val onBackClick = remember(onBack) { { onBack(join?.mailboxId) } }
    // The lambda reads join when it runs, not when it is remembered, so it passes the mailbox of
    // the current join even though it is keyed only on onBack.
    BackHandler(onBack = onBackClick)

    fun begin() {
        // Without a link there is nothing to join, so begin does nothing; the button is also
        // disabled in that case.
        val url = link ?: return
        // These guards are repeated here because onDone from the keyboard bypasses the button's
        // enabled state.
        if (starting || !isMemberName(name)) return
        starting = true
        error = null
        scope.launch {
            try {
                // Setting join to a non-null value re-keys the LaunchedEffect below, which starts
                // polling and switches the UI to the waiting step.
                join = joiner.start(url, name.trim())
            } catch (caught: CancellationException) {
                // Rethrown so that leaving composition cancels the launch instead of the catch-all
                // turning it into Unreachable.
                throw caught
            } catch (caught: JoinFailedException) {
                // join stays null, so the name step remains on screen with this error under it and
                // the user can try again.
                error = caught.error
            } catch (_: CoreException.BadName) {
                // A rejected name shows no error.
            } catch (_: Exception) {
                error = JoinError.Unreachable
            } finally {
                // Runs on every path, including cancellation, so the button never stays disabled
                // after an attempt.
                starting = false
            }
        }
    }

    // When join is null the effect ends at once; a new join object cancels the old loop and starts
    // a fresh one.
    LaunchedEffect(join) {
        val p = join ?: return@LaunchedEffect
        while (!finished) {
            try {
                // Each pass is one polling step: Waiting changes nothing, ShowCode stores the code
                // to display, and Joined ends the join.
                when (val progress = joiner.pass(p)) {
                    JoinProgress.Waiting -> Unit
                    is JoinProgress.ShowCode -> code = progress.code
                    is JoinProgress.Joined -> {
                        // Set before the callback so the loop exits without another delay.
                        finished = true
                        currentOnJoined(progress.list)
                    }
                }
                // After a pass that succeeds, a kept error is cleared. For example, an Unreachable
                // from the previous pass disappears once a pass gets through again.
                error?.takeIf { it.kept }?.let { error = null }
            } catch (caught: CancellationException) {
                throw caught
            } catch (caught: JoinFailedException) {
                error = caught.error
                // A non-kept error ends polling; the screen then shows only the header and this
                // error, because both branches below need finished to be false.
                if (!caught.error.kept) finished = true
            } catch (_: Exception) {
                // Transient failure: show it and keep polling.
                error = JoinError.Unreachable
            }
            // Passes are 3,000 ms apart, so a join approved on the fourth pass spends about nine
            // seconds in delay; after the last pass the loop exits without waiting.
            if (!finished) delay(3_000)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp).padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 50 dp back target uses the same handler as the system back, so both report the
            // current mailbox.
            Box(
                modifier =
                    Modifier.size(50.dp).focusRing()
                        .clickable(role = Role.Button, onClick = onBackClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.ink)
            }
            Text(text = "Join a list", color = colors.ink, style = TasksType.title)
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // There are three views: no join yet gives the name step, an unfinished join gives
            // code and waiting, and finished shows neither, leaving only any error.
            if (join == null && !finished) {
                Text(text = "Your name on this list", style = TasksType.body, color = colors.ink)
                NameField(
                    value = name,
                    onValueChange = {
                        name = it
                        error = null
                    },
                    placeholder = "",
                    testTag = "join-name",
                    onDone = { begin() },
                )
                // enabled mirrors begin's guards, so the button is greyed out exactly when a tap
                // would do nothing.
                SheetButton(
                    label = "Join",
                    testTag = "join-submit",
                    enabled = link != null && isMemberName(name) && !starting,
                    onClick = { begin() },
                )
            } else if (!finished) {
                // The code appears only after a ShowCode pass; until then only the waiting line
                // shows.
                code?.let { value ->
                    Text(
                        text = "Read this code to the person who invited you:",
                        style = TasksType.body,
                        color = colors.ink,
                    )
                    Text(text = value, modifier = Modifier.testTag("join-code"), style = TasksType.title, color = colors.ink)
                }
                Text(
                    text = "Waiting for them to approve…",
                    modifier = Modifier.testTag("join-waiting"),
                    style = TasksType.body,
                    color = colors.muted,
                )
            }

            // This sits below whichever step is shown and stays visible after polling has
            // finished.
            error?.let { issue ->
                Text(
                    text = issue.text,
                    modifier = Modifier.testTag("join-error"),
                    style = TasksType.body,
                    color = colors.danger,
                )
            }
        }
    }
}

/**
 * A join that cannot run at all: only the error and a way back.
 */
@Composable
fun JoinFailedScreen(
    error: JoinError,
    onDismiss: () -> Unit,
) {
    val colors = TasksTheme.colors
    // The system back and the header arrow both call onDismiss.
    BackHandler(onBack = onDismiss)
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp).padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier =
                    Modifier.size(50.dp).focusRing()
                        .clickable(role = Role.Button, onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.ink)
            }
            Text(text = "Join a list", color = colors.ink, style = TasksType.title)
        }
        Text(
            text = error.text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("join-error"),
            style = TasksType.body,
            color = colors.danger,
        )
    }
}

/**
 * Join by pasted link, with "Scan a code" swapping the sheet for the camera.
 */
@Composable
fun JoinLinkSheet(
    onJoin: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The text is kept as typed; it is trimmed only when passed to onJoin.
    var value by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    Sheet(onDismiss = onDismiss, title = "Join with a link") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NameField(
                value = value,
                onValueChange = { value = it },
                placeholder = "Paste the invite link",
                testTag = "join-link",
                false,
                onDone = { if (value.isNotBlank()) onJoin(value.trim()) },
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SheetButton(
                    label = "Join",
                    testTag = "join-link-submit",
                    enabled = value.isNotBlank(),
                    onClick = { onJoin(value.trim()) },
                )
                SheetButton(
                    label = "Scan a code",
                    testTag = "join-link-scan",
                    primary = false,
                    onClick = { scanning = true },
                )
            }
        }
    }
    // The scanner is composed alongside the sheet while scanning is true, and closing it returns
    // to the sheet with the typed text intact.
    if (scanning) {
        // The scanned text goes to onJoin without trimming, and the second scan value is ignored.
        ScanScreen(
            target = ScanTarget.JOIN_LIST,
            onScan = { raw, _ ->
                scanning = false
                onJoin(raw)
            },
            onDismiss = { scanning = false },
        )
    }
}
