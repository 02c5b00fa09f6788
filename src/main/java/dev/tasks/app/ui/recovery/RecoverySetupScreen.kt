/*
 * Renders the recovery-phrase setup step. Plain helpers pick the wording, decide whether the step
 * shows and build the clipboard text, and the composables lay out that text, the numbered words, a
 * "written down" toggle and a Continue button. Continue is enabled only once the toggle is on. It
 * then calls the suspend onConfirmed with the phrase's generation and vault id, and a busy flag
 * blocks repeat taps until the call ends. The written and copied flags reset whenever generation
 * or vault id change, so a new phrase has to be confirmed afresh.
 */
package dev.tasks.app.ui.recovery

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import dev.tasks.app.ui.sheet.SheetButton
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import uniffi.tasks_core.RecoveryView

const val CLIP_LABEL = "Recovery phrase"
const val CONFIRM_LABEL = "I've written these down"
const val CONTINUE_LABEL = "Continue"
const val COPIED_TEXT = "Copied. It clears from the clipboard in a minute."
const val COPY_LABEL = "Copy"

/**
 * When afterUnpair is true the title calls the phrase new; otherwise the two titles match.
 */
fun setupTitle(afterUnpair: Boolean): String =
    if (afterUnpair) {
        "Write down your new recovery phrase"
    } else {
        "Write down your recovery phrase"
    }

/**
 * The afterUnpair text explains that the earlier words stopped working while the password still
 * works.
 */
fun setupBody(afterUnpair: Boolean): String =
    if (afterUnpair) {
        "You unpaired a device, so your old recovery words no longer work. Your password still works. If that device's holder might know your password, change it in Settings."
    } else {
        "Listwell's server can't read your lists, so it can't reset your password. If you forget it, these 12 words are the only way back in."
    }

/** The setup step shows only to the creator of the phrase until it is confirmed on this device. */
fun setupStepShows(view: RecoveryView?): Boolean =
    view != null && view.createdByMe && !view.confirmedHere

/** Any generation past the first was produced by unpairing a device. */
fun isAfterUnpair(view: RecoveryView): Boolean = view.generation > 1u

/**
 * Words are joined by single spaces, so ["alpha", "beta"] becomes "alpha beta" with no trailing
 * space.
 */
fun phraseClipText(words: List<String>): String = words.joinToString(" ")

/**
 * The admin's one chance to read the recovery phrase. Back is consumed and
 * only forwarded to [onBack]; the way on is confirming it was written down.
 */
@Composable
fun RecoverySetupScreen(
    view: RecoveryView,
    afterUnpair: Boolean,
    onBack: (() -> Unit)? = null,
    onConfirmed: suspend (generation: UInt, vaultId: String) -> Unit,
) {
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()
    // Keyed on generation and vault id, so a different phrase arriving while the screen is shown
    // clears the tick and requires a fresh confirmation.
    var written by remember(view.generation, view.vaultId) { mutableStateOf(false) }
    // Not keyed, so it survives a phrase change; only the finally block of a confirm clears it.
    var busy by remember { mutableStateOf(false) }

    // The handler is always enabled, so system back never leaves this screen on its own; with a
    // null onBack the press does nothing.
    BackHandler { onBack?.invoke() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("recovery-setup")
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = setupTitle(afterUnpair),
            style = TasksType.title,
            color = colors.ink,
            modifier = Modifier
                .semantics { heading() }
                .testTag("recovery-setup-title"),
        )
        Text(
            text = setupBody(afterUnpair),
            style = TasksType.body,
            color = colors.ink,
            modifier = Modifier.testTag("recovery-setup-body"),
        )

        // As a ColumnScope extension, the word grid and Copy button become children of this Column
        // and share its 12dp spacing.
        PhraseContent(view = view)

        // The whole row is the toggle target, at least 44dp tall, and it locks while a confirm is
        // running.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .toggleable(
                    value = written,
                    enabled = !busy,
                    role = Role.Checkbox,
                    onValueChange = { written = it },
                )
                .testTag("recovery-written"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null onCheckedChange makes the checkbox display-only, so taps go to the row's
            // toggleable and are not handled twice.
            Checkbox(checked = written, onCheckedChange = null)
            Spacer(Modifier.width(8.dp))
            Text(
                text = CONFIRM_LABEL,
                style = TasksType.body,
                color = colors.ink,
            )
        }

        SheetButton(
            label = CONTINUE_LABEL,
            testTag = "account-continue",
            enabled = written && !busy,
        ) {
            // Repeats the enabled condition for a click that lands before recomposition disables
            // the button.
            if (busy || !written) return@SheetButton
            busy = true
            // Generation and vault id are read before launching, so the confirm targets the phrase
            // the user saw even if view changes while the call runs.
            val generation = view.generation
            val vaultId = view.vaultId
            scope.launch {
                try {
                    onConfirmed(generation, vaultId)
                } catch (e: Exception) {
                    // Cancellation is rethrown so the composition scope can still cancel the
                    // coroutine; any other failure is dropped and busy is cleared in finally.
                    if (e is CancellationException) throw e
                    // A failed confirm re-enables Continue for another try.
                }
                finally { busy = false }
            }
        }
    }
}

/**
 * The phrase as two columns of numbered words, read top to bottom, plus a
 * copy control.
 */
@Composable
internal fun ColumnScope.PhraseContent(view: RecoveryView) {
    val colors = TasksTheme.colors
    val context = LocalContext.current
    // Keyed like written, so the copied notice disappears when a different phrase is shown.
    var copied by remember(view.generation, view.vaultId) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, colors.border), RoundedCornerShape(8.dp))
            .padding(12.dp)
            .testTag("recovery-words"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Row count is half the word count rounded up: 12 words give 6 rows, and 11 words give 6
        // rows with the last right cell empty.
        val rows = (view.words.size + 1) / 2
        for (row in 0 until rows) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // The left cell takes index row and the right takes row + rows, so with 12 words
                // row 0 shows words 1 and 7 and each column reads top to bottom.
                for (index in listOf(row, row + rows)) {
                    val word = view.words.getOrNull(index)
                    // The weighted cell is emitted even when there is no word, so the left column
                    // keeps half the width.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (word != null) {
                            // Labels are one-based: index 0 is shown as "1.", and the test tag
                            // uses the same number.
                            Text(
                                text = "${index + 1}.",
                                style = TasksType.date,
                                color = colors.muted,
                                modifier = Modifier.width(28.dp),
                            )
                            Text(
                                text = word,
                                style = TasksType.body,
                                color = colors.ink,
                                modifier = Modifier.testTag("recovery-word-${index + 1}"),
                            )
                        }
                    }
                }
            }
        }
    }

    // Each tap copies the space-joined phrase under CLIP_LABEL and sets copied. Later taps copy
    // again, and the notice stays shown.
    SheetButton(
        label = COPY_LABEL,
        testTag = "recovery-copy",
        primary = false,
        onClick = {
            SensitiveClipboard.copy(
                context = context,
                label = CLIP_LABEL,
                text = phraseClipText(view.words),
            )
            copied = true
        },
    )
    if (copied) {
        Text(
            text = COPIED_TEXT,
            style = TasksType.body,
            color = colors.muted,
            modifier = Modifier.testTag("recovery-copied"),
        )
    }
}

/** The recovery view to render, or null once it has been removed. */
fun recoveryShown(
    view: RecoveryView?,
    removed: Boolean,
): RecoveryView? = view.takeIf { !removed }
