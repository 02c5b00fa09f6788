package dev.tasks.app.ui.recovery

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import dev.tasks.app.ui.sheet.sensitiveClip

/**
 * A clipboard copy that clears itself after a minute, if the clipboard still holds it then.
 */
object SensitiveClipboard {
    private val main = Handler(Looper.getMainLooper())
    private var manager: ClipboardManager? = null
    private var pending: String? = null
    private var due = false
    private val check = Runnable {
        // Marked due first, so a clear that cannot finish now is retried by onFocus.
        due = true
        clearIfOurs()
    }

    /** Copies [text] and clears it in a minute, if the clipboard still holds it then. */
    fun copy(
        context: Context,
        label: String,
        text: String,
    ) {
        // The application context, so the kept manager holds no Activity.
        val manager = context.applicationContext.getSystemService(ClipboardManager::class.java)
            ?: return
        manager.setPrimaryClip(sensitiveClip(label, text))
        this.manager = manager
        pending = text
        // A new copy replaces the pending text and restarts the minute; the earlier text is no
        // longer cleared.
        due = false
        main.removeCallbacks(check)
        main.postDelayed(check, CLIP_CLEAR_MS)
    }

    /** Call when the app regains focus: finishes a clear that came due while it could not read. */
    fun onFocus() {
        if (due) clearIfOurs(broughtToFront = true)
    }

    private fun clearIfOurs(broughtToFront: Boolean = false) {
        val ours = pending ?: return
        val manager = manager ?: return
        // The read can be refused or come back empty; only an attempt made in the
        // foreground gives up, otherwise the clear waits for the next focus.
        val current = try {
            manager.primaryClip
        } catch (refused: SecurityException) {
            null
        }
        if (current == null) {
            // In the foreground an unreadable clipboard is taken as nothing left to clear.
            if (broughtToFront) forget()
            return
        }
        // Only the first item is compared; anything else the person copied since is left alone.
        if (current.itemCount > 0 && stillOurClip(current.getItemAt(0).text, ours)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                manager.clearPrimaryClip()
            } else {
                // No clearPrimaryClip before API 28: overwrite with an empty clip.
                manager.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        }
        forget()
    }

    private fun forget() {
        pending = null
        due = false
        manager = null
    }
}
