/*
 * Drives the attachments row's Compose UI on device a to attach a text note, makes the first
 * upload fail, retries from the chip, and checks that device b gets and opens the note. The shared
 * helper supplies two devices, a's list, b's copy and one task. The row's transfers are built over
 * a client that drops one PUT, so the test waits for the chip's failure label before it taps the
 * chip.
 */
package dev.tasks.app.sync.files

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.tasks.app.ui.attachments.AttachmentsRow
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uniffi.tasks_core.AttachmentInfo

/** From the Edit sheet's attachments row: its controls drive the device's transfers. */
@RunWith(RobolectricTestRunner::class)
class AttachmentsRowTest {
    /**
     * Held in a field rather than annotated, because the rule chain below wraps it so that the
     * host activity is registered before the rule starts.
     */
    private val compose = createComposeRule()

    /** The compose rule's host activity, which the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs first because RuleChain applies the outer rule around the compose rule; the
        // registration has to exist before the compose rule launches its ComponentActivity.
        override fun before() {
            val context = RuntimeEnvironment.getApplication()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    /** Attach → Text → Save sends a note whose first upload drops; tapping "Couldn't upload. Tap to retry." sends it. */
    @Test
    fun attachATextAndRetryFromTheChip() = shared { a, b, list, held, task ->
        val puts = AtomicInteger()
        // getAndIncrement returns 0 only for the first PUT, so exactly that upload throws
        // IOException and every later PUT, the retry included, goes through; other methods never
        // touch the counter.
        val flaky = a.http.newBuilder().addInterceptor { chain ->
            if (chain.request().method == "PUT" && puts.getAndIncrement() == 0) throw IOException("connection dropped")
            chain.proceed(chain.request())
        }.build()
        val at = a.transfers(client = flaky)
        // Snapshot state, so assigning it below recomposes the row with the task's stored
        // attachments.
        var attachments by mutableStateOf(emptyList<AttachmentInfo>())
        // The row starts with no attachments and no second list, with editing and sync on;
        // removals do nothing.
        compose.setContent { AttachmentsRow(list.id, task, attachments, emptyList(), at, canEdit = true, syncOn = true, onRemove = {}) }
        compose.onNodeWithTag("attach-button").performClick()
        compose.onNodeWithTag("attach-text").performClick()
        compose.onNodeWithTag("text-name").performTextReplacement("Packing")
        compose.onNodeWithTag("text-body").performTextInput("socks")
        compose.onNodeWithTag("text-save").performClick()
        // Waits up to 20 seconds for the failure label on the chip. onAllNodes lets the wait poll
        // without throwing while no node matches yet.
        compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Packing: Couldn't upload. Tap to retry.")).fetchSemanticsNodes().isNotEmpty() }
        // single() asserts there is exactly one pending upload, the note just saved; its id forms
        // the chip's tag.
        val id = at.pending.value.single().attachmentId
        compose.onNodeWithTag("chip-$id").performClick()
        // Blocks until the transfer state for this id is Ready, which means the retried PUT
        // succeeded.
        runBlocking { at.landed(id) }
        // Puts the task's stored attachments into the row, so the following check is made against
        // the committed data rather than the pending upload.
        attachments = runBlocking { list.tasks.task(task)!!.attachments }
        compose.onNodeWithText("Packing: Couldn't upload. Tap to retry.").assertDoesNotExist()
        // Polls b's copy of the list until it holds the attachment, which shows that the commit
        // reached the other device.
        val seen = attachment(held, task, id)
        assertEquals("Packing", seen.name)
        // Opens the file through b's own transfers. The cast expects a Bytes result, and the
        // content must equal the typed body.
        assertEquals("socks", String((b.transfers().open(held.id, seen) as OpenResult.Bytes).bytes))
    }
}
