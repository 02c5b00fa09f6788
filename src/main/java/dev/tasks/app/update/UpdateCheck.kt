package dev.tasks.app.update

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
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

    /** The throttled check on start; true when it found a newer release. */
    suspend fun checkIfDue(): Boolean = check() is UpdateResult.Available

    /** The About screen's check, which skips the throttle. */
    suspend fun checkNow(): UpdateResult = check(force = true)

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

    fun dismiss(version: LatestVersion) = dismiss(version.versionCode)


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

private const val KEY_LAST_CHECK = "lastCheck"
private const val KEY_DISMISSED = "dismissed"
private const val KEY_CODE = "latestCode"
private const val KEY_NAME = "latestName"
private const val KEY_URL = "latestUrl"

/**
 * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
 */
internal const val UPDATE_CHECK_EVERY_MS = 6 * 60 * 60 * 1000L

private const val CALL_TIMEOUT_SECONDS = 5L

// Reads the latest release from its JSON description. Only a positive Int
// versionCode, a non-blank versionName and an https URL on the release host
// are accepted.
internal fun parseLatest(json: String): LatestVersion? {
    val map = FlatJson(json).parse() ?: return null
    // Only values held as Long pass, and the range check keeps toInt lossless, so 0 or 2147483648
    // yields null.
    val code = (map["versionCode"] as? Long)
        ?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }
        ?.toInt() ?: return null
    val name = (map["versionName"] as? String)?.takeIf { !it.isBlank() } ?: return null
    val url = map["url"] as? String ?: return null
    val parsed = url.toHttpUrlOrNull() ?: return null
    // The host must match exactly, so subdomains and plain http URLs are rejected.
    return if (parsed.scheme == "https" && parsed.host == "updates.example") {
        // The raw string is kept, not the parsed HttpUrl's normalized form.
        LatestVersion(code, name, url)
    } else {
        null
    }
}

// Pure launch-nudge decision from the known version.
internal fun offerOnStart(
    known: LatestVersion?,
    currentCode: Int,
    isDismissed: (Int) -> Boolean,
): LatestVersion? =
    known?.takeIf { it.versionCode > currentCode && !isDismissed(it.versionCode) }

// Pure About-offer transition. Failed/Skipped leave the current offer
// untouched so a failed re-check never erases a known offer.
internal fun offerAfter(
    current: LatestVersion?,
    result: UpdateResult,
    isDismissed: (Int) -> Boolean,
    forced: Boolean,
): LatestVersion? = when (result) {
    is UpdateResult.Available ->
        result.latest.takeUnless { !forced && isDismissed(it.versionCode) }
    // Unlike Failed, an up-to-date answer clears any known offer.
    UpdateResult.UpToDate -> null
    UpdateResult.Failed, UpdateResult.Skipped -> current
}

// Shared prefs for the update nudge.
internal fun updatePrefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("update", Context.MODE_PRIVATE)
