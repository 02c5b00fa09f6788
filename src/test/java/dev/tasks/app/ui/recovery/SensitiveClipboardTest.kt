/*
 * Checks that SensitiveClipboard clears a copied phrase after a delay, using Robolectric's main
 * looper clock. The phrase is readable at once and still there after 59 seconds, and gone after 61
 * seconds. If another clip replaced it in the meantime, that clip survives.
 */
package dev.tasks.app.ui.recovery

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SensitiveClipboardTest {
    /**
     * Robolectric's application, and its clipboard service, which is read directly after each
     * copy.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!

    /**
     * Advances the main looper's clock and runs each posted task that falls due within the span;
     * the delayed clear runs only through this.
     */
    private fun after(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The copied phrase clears after a minute, but something copied since is left alone. */
    @Test
    fun copiedPhraseClearsAfterAMinute() {
        SensitiveClipboard.copy(app, "Recovery phrase", "one two three")
        assertEquals("one two three", clipboard.primaryClip!!.getItemAt(0).text.toString())
        after(59)
        assertEquals("one two three", clipboard.primaryClip!!.getItemAt(0).text.toString())
        after(2)
        // The clear may remove the clip or leave an empty one; the assertion accepts either.
        assertFalse(clipboard.hasPrimaryClip() && clipboard.primaryClip!!.getItemAt(0).text?.isNotEmpty() == true)

        SensitiveClipboard.copy(app, "Recovery phrase", "one two three")
        // A newer clip replaces the phrase before the minute is up, and the delayed clear must
        // leave it alone.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "shopping"))
        after(61)
        assertEquals("shopping", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
