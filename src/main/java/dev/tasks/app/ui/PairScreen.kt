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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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

import dev.tasks.app.sync.DevicePairJoiner
import dev.tasks.app.sync.PairError
import dev.tasks.app.sync.PairProgress
import dev.tasks.app.ui.qr.QrScanner
import dev.tasks.app.ui.qr.ScanResult
import dev.tasks.app.ui.qr.ScanTarget
import dev.tasks.app.ui.qr.routeScan
import dev.tasks.app.ui.sheet.NameField
import dev.tasks.app.ui.sheet.SheetButton
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import uniffi.tasks_core.CoreException

const val PAIRED_TEXT = "Paired. Your lists are on their way."
const val PAIR_CHECK_CODE = "Check your other device shows this code:"
const val PAIR_CODE_FIELD = "6-digit code"
const val PAIR_ENTER_CODE = "Enter a code instead"
const val PAIR_LINK_CANCEL = "Cancel"
const val PAIR_LINK_CONFIRM = "Pair"
const val PAIR_LINK_QUESTION = "Pair this device with your other device? Your lists will sync between them."
const val PAIR_SCAN = "Scan the code on your other device."
const val PAIR_SUBMIT = "Pair"
const val PAIR_TITLE = "Pair with your other device"
const val PAIR_WAITING = "Waiting for your other device to approve. Keep Kromba open on it."

/** Notice for a resumed pairing that reports it is paired, or null. */
fun resumedPairingNotice(progress: PairProgress?): String? =
    if (progress == PairProgress.Paired) PAIRED_TEXT else null

/** The link to ask about, or null when there is none, the screen is busy, or it was already answered. */
fun linkToAsk(link: String?, busy: Boolean, answered: String?): String? =
    if (link != null && !busy && link != answered) link else null

/** Whether [text] is exactly six digits once whitespace is ignored. */
fun isPairCode(text: String): Boolean {
    // Only ASCII '0'..'9' count, so "123 456" passes, while "12345" or digits from other scripts
    // fail.
    val digits = text.filterNot { it.isWhitespace() }
    return digits.length == 6 && digits.all { it in '0'..'9' }
}

/** Maps a failure from the core to the error shown to the user. */
fun pairErrorOf(e: Throwable): PairError = when (e) {
    is CoreException.VaultHasDevices -> PairError.ALREADY_PAIRED
    is CoreException.BadInvite -> PairError.GONE
    else -> PairError.OFFLINE
}

/**
 * Pairing screen for the joining device: scan the other device's QR or type
 * the code it shows, then wait on this screen while it approves. A pairing
 * still pending in [dev.tasks.app.sync.DevicePairJoiner] resumes waiting
 * when the screen is opened again.
 */
@Composable
fun PairScreen(
    link: String?,
    joiner: DevicePairJoiner,
    onPaired: () -> Unit,
    onBack: (Boolean) -> Unit,
) {
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()
    // The polling coroutine outlives recompositions, so it must call the latest onPaired rather
    // than the one captured at launch.
    val paired by rememberUpdatedState(onPaired)

    // Covers the gap between submitting and the first progress report, before started is set.
    var starting by remember { mutableStateOf(false) }
    var manualEntry by remember { mutableStateOf(false) }
    var entered by remember { mutableStateOf("") }
    /** True while a pairing is in flight; drives the polling loop. */
    var started by remember { mutableStateOf(false) }
    /** Confirmation code to compare with the other device. */
    var code by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<PairError?>(null) }
    /** Scanner feedback for a code that was not accepted. */
    var scanMessage by remember { mutableStateOf<String?>(null) }
    /** Set once pairing has completed. */
    var finished by remember { mutableStateOf(false) }
    /** A deep link waiting for the user's confirmation; null when there is none. */
    var asking by remember { mutableStateOf<String?>(null) }
    /** A link the user already answered, so the same question is not put again. */
    var answered by remember { mutableStateOf<String?>(null) }

    /** Applies one progress report from the core to the screen state. */
    suspend fun take(progress: PairProgress) {
        when (progress) {
            PairProgress.Waiting -> {
                // Setting started also keys the polling effect, so the first report starts
                // polling.
                started = true
                error = null
            }
            is PairProgress.ShowCode -> {
                started = true
                code = progress.code
                error = null
            }
            PairProgress.Paired -> {
                // Set before started is cleared so the polling loop and back handler treat the
                // pairing as over, not abandoned.
                finished = true
                started = false
                paired()
            }
            is PairProgress.Failed -> {
                // A kept error leaves the pairing pending in the core, so the
                // screen keeps waiting only while the core still reports it.
                error = progress.error
                started = progress.error.kept && joiner.pending()
                // While the pairing is kept the code stays on screen for comparison.
                if (!started) code = null
            }
        }
    }

    /** Starts one pairing attempt unless one is already starting or running. */
    fun startPairing(block: suspend () -> PairProgress) {
        // Both flags are checked because a second scan or tap can arrive while the first
        // submission is still running.
        if (starting || started) return
        starting = true
        error = null
        scope.launch {
            try {
                take(block())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // started stays false here, so the user can try again from the same screen.
                error = pairErrorOf(e)
            } finally {
                // Cleared on every outcome, including cancellation, so the screen never sticks in
                // the starting state.
                starting = false
            }
        }
    }

    /**
     * A deep [link] is only a proposal: confirm before using it. Keyed by the
     * link so a second arriving link asks again.
     */
    LaunchedEffect(link, started, starting) {
        // A pairing already under way takes precedence over a new link.
        if (started || starting) {
            asking = null
            return@LaunchedEffect
        }
        // A pairing still pending in the core resumes waiting instead of asking.
        val pending = try {
            // Reruns each time link, started or starting change.
            joiner.pending()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed check counts as nothing pending, so the link question can still be shown.
            false
        }
        if (pending) {
            // Resumes polling without submitting anything again.
            started = true
            asking = null
            return@LaunchedEffect
        }
        // busy is false because the busy case has already returned above.
        val incoming = linkToAsk(link = link, busy = false, answered = answered)
        // A different link is a fresh invite: clear what the previous one left.
        if (incoming != null && incoming != asking) {
            error = null
            code = null
        }
        // Becomes null when the link equals the one already answered.
        asking = incoming
    }

    // While pairing is in flight, poll the core for progress every few seconds.
    LaunchedEffect(started) {
        while (started && !finished) {
            // Waits before the first pass, so the submitting call's own report is applied first.
            // The loop stops when a report clears started or sets finished.
            delay(3_000)
            try {
                take(joiner.pass())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error is shown but polling goes on, since started is unchanged.
                error = pairErrorOf(e)
            }
        }
    }

    // Tells the caller whether a pairing is still waiting, so it can decide how to leave.
    BackHandler { onBack(started && !finished) }

    Column(modifier = Modifier.fillMaxSize().testTag("pair-screen")) {
        Row(
            modifier = Modifier.fillMaxWidth().height(50.dp).padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(50.dp).focusRing()
                    .clickable(role = Role.Button) { onBack(started && !finished) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.ink)
            }
            Text(text = "Pair with your other device", color = colors.ink, style = TasksType.title)
        }
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Checked first so nothing flickers between completion and navigation.
            if (finished) {
                // Paired: nothing left to show here.
            } else when {
                // A deep link is only a proposal until the user confirms it.
                asking != null && !started && !starting -> {
                    Text(
                        text = PAIR_LINK_QUESTION,
                        modifier = Modifier.testTag("pair-link-question"),
                        color = colors.ink,
                        style = TasksType.body,
                    )
                    SheetButton(label = PAIR_LINK_CONFIRM, testTag = "pair-link-confirm") {
                        // Copied to a local because a delegated state var cannot be smart-cast to
                        // non-null.
                        val text = asking
                        if (text != null) {
                            // Recorded before asking is cleared, so the link effect does not put
                            // the same question again.
                            answered = text
                            asking = null
                            startPairing {
                                try {
                                    startPairLink(joiner, text)
                                } catch (e: Exception) {
                                    // A start that failed puts the question back so the user can
                                    // try again.
                                    answered = null
                                    asking = text
                                    throw e
                                }
                            }
                        }
                    }
                    SheetButton(PAIR_LINK_CANCEL, "pair-link-cancel", true, false) { onBack(started && !finished) }
                }
                // Shown while starting as well, so the code line appears only once a ShowCode
                // report has arrived.
                started || starting -> {
                    code?.let { shown ->
                        Text(text = "Check your other device shows this code:", color = colors.ink, style = TasksType.body)
                        Text(text = shown, modifier = Modifier.testTag("pair-code"), color = colors.ink, style = TasksType.title)
                    }
                    Text(
                        text = "Waiting for your other device to approve. Keep Kromba open on it.",
                        modifier = Modifier.testTag("pair-waiting"),
                        color = colors.muted,
                        style = TasksType.body,
                    )
                }
                // Manual entry is offered only when no deep link was given.
                link == null && manualEntry -> {
                    NameField(
                        value = entered,
                        onValueChange = {
                            entered = it
                            error = null
                        },
                        placeholder = PAIR_CODE_FIELD,
                        testTag = "pair-code-field",
                        false,
                        onDone = { if (isPairCode(entered)) startPairing { joiner.startCode(entered) } },
                    )
                    SheetButton(
                        label = PAIR_SUBMIT,
                        enabled = isPairCode(entered) && !starting,
                        onClick = { startPairing { joiner.startCode(entered) } },
                        testTag = "pair-submit",
                    )
                }
                link == null -> {
                    Text(text = PAIR_SCAN, color = colors.ink, style = TasksType.body)
                    Box(modifier = Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.TopStart) {
                        QrScanner({ text ->
                            // Route the scan by its content; a rejected code
                            // says why and nothing is submitted.
                            when (val routed = routeScan(text, ScanTarget.PAIR_DEVICE)) {
                                is ScanResult.Accept -> {
                                    scanMessage = null
                                    // The raw scanned text is submitted; routing only decides
                                    // whether to accept it.
                                    startPairing { startTrimmedPairLink(joiner, text) }
                                }
                                is ScanResult.Message -> scanMessage = routed.text
                            }
                        })
                    }
                    scanMessage?.let {
                        Text(text = it, modifier = Modifier.testTag("scan-message"), color = colors.danger, style = TasksType.body)
                    }
                    SheetButton(PAIR_ENTER_CODE, "pair-enter-code", true, false) { manualEntry = true }
                }
            }
            error?.let {
                Text(text = it.text, modifier = Modifier.testTag("pair-error"), color = colors.danger, style = TasksType.body)
            }
        }
    }
}
