package dev.tasks.app.update

import android.content.Context
import android.content.SharedPreferences
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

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
