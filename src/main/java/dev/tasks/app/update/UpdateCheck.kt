package dev.tasks.app.update

import android.content.SharedPreferences

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

// The update decision, with network and storage injected via `url`, `client`, `prefs` and `now`.
// Check order: skip-if-unconfigured → throttle → fetch → compare. Every fetch failure degrades to Failed.
class UpdateCheck(
    private val url: String,
    private val client: OkHttpClient,
    private val prefs: SharedPreferences,
    private val currentCode: Int,
    private val now: () -> Long,
) {
    // A slow or stalled endpoint degrades to Failed fast: bound the whole call.
    private val timed = client.newBuilder().callTimeout(5, TimeUnit.SECONDS).build()
    suspend fun check(force: Boolean = false): UpdateResult {
        if (url.isEmpty()) return UpdateResult.Skipped
        // 0 means never checked. A failed read also counts as 0, so the throttle is skipped.
        val last = runCatching { prefs.getLong("lastCheck", 0L) }.getOrDefault(0L)
        // Throttle automatic checks to one per six hours.
        if (!force && last != 0L && now() - last < 21600000L) return UpdateResult.Skipped
        val latest = try {
            withContext(Dispatchers.IO) { fetch() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return UpdateResult.Failed
        // lastCheck is written only after a successful fetch, so failures never start the throttle
        // window.
        prefs.edit()
            .putLong("lastCheck", now())
            .putInt("latestCode", latest.versionCode)
            .putString("latestName", latest.versionName)
            .putString("latestUrl", latest.url)
            .apply()
        // An equal code counts as UpToDate.
        return if (latest.versionCode > currentCode) UpdateResult.Available(latest) else UpdateResult.UpToDate
    }

    // The latest release recorded by check(), read without hitting the network; null when we're not behind,
    // or before any check has run.
    fun known(): LatestVersion? {
        val code = runCatching { prefs.getInt("latestCode", 0) }.getOrDefault(0)
        val name = runCatching { prefs.getString("latestName", null) }.getOrNull()
        val u = runCatching { prefs.getString("latestUrl", null) }.getOrNull()
        // Needs all three stored values, and a code above currentCode.
        return if (code > currentCode && name != null && u != null) LatestVersion(code, name, u) else null
    }

    /**
     * isDismissed then hides this code and every lower one.
     */
    fun dismiss(code: Int) = prefs.edit().putInt("dismissed", code).apply()

    // Forget the dismissal. Without this, a dismissed version stays hidden (isDismissed is `code <= dismissed`)
    // until a newer release arrives.
    fun clearDismissed() = prefs.edit().remove("dismissed").apply()

    // True if this build (or a newer one) has been dismissed. Best-effort read: a throwing
    // SharedPreferences must not crash the caller.
    fun isDismissed(code: Int): Boolean = code <= (runCatching { prefs.getInt("dismissed", 0) }.getOrDefault(0))

    private fun fetch(): LatestVersion? = try {
        // use closes the response on every path, including a parse failure.
        timed.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) null else parseLatest(resp.body?.string().orEmpty())
        }
    } catch (e: IOException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
