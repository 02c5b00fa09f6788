package dev.tasks.app.sync

import java.net.URI
import java.net.URISyntaxException

private const val VIEW = "android.intent.action.VIEW"

/**
 * Classifies a VIEW intent's data; null when it asks nothing of the entrance. A null rawPath
 * (no path at all) is accepted for invites. A bare tasklink://pair host claims the legacy
 * envelope; any further path is rejected.
 */
fun intentLinkOf(action: String?, uri: String?, pairIntentsAllowed: Boolean): IntentLink? {
    if (action != VIEW || uri == null) return null
    val parsed = try {
        URI(uri)
    } catch (e: URISyntaxException) {
        return null  // a malformed URI asks nothing of the entrance
    }
    val scheme = parsed.scheme ?: return null
    val host = parsed.host ?: return null
    // The raw fragment keeps its percent-escapes, so the payload passes on unchanged. With no
    // fragment, the link ends at the path.
    val fragment = parsed.rawFragment?.let { "#$it" }.orEmpty()
    return when {
        scheme.equals("https", ignoreCase = true) && host.equals("tasks.example", ignoreCase = true) ->
            if (parsed.rawPath == "/join" || parsed.rawPath == "/join/")
                // The link is rebuilt from fixed parts, so query, port, user info and scheme or
                // host casing never reach the entrance.
                IntentLink.Invite("https://tasks.example/join$fragment")
            else null
        scheme.equals("tasklink", ignoreCase = true) && host.equals("pair", ignoreCase = true) ->
            if (pairIntentsAllowed && parsed.rawPath.isNullOrEmpty())
                IntentLink.Pair("tasklink://pair$fragment")
            else null
        else -> null
    }
}
