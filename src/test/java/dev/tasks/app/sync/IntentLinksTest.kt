/*
 * Checks how intentLinkOf maps an intent action and URI to an IntentLink. Only VIEW intents give a
 * link. An invite link is rebuilt on a fixed prefix that keeps only the fragment. A pair link
 * needs pairIntentsAllowed and a URI with no path.
 */
package dev.tasks.app.sync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IntentLinksTest {
    private val view = "android.intent.action.VIEW"

    @Test
    fun inviteLinkIsRebuiltFromFixedParts() {
        // Mixed case, port 8443, trailing slash and query all disappear; the fragment is carried
        // over still percent-encoded.
        assertEquals(
            IntentLink.Invite("https://tasks.example/join#abc%2Fd"),
            intentLinkOf(view, "HTTPS://Tasks.Example:8443/join/?x=1#abc%2Fd", pairIntentsAllowed = false),
        )
        assertNull(intentLinkOf(view, "https://tasks.example/other#abc", pairIntentsAllowed = false))
        assertNull(intentLinkOf("android.intent.action.SEND", "https://tasks.example/join#abc", false))
    }

    @Test
    fun pairLinkNeedsTheSettingAndABareHost() {
        assertEquals(IntentLink.Pair("tasklink://pair#e"), intentLinkOf(view, "tasklink://pair#e", true))
        assertNull(intentLinkOf(view, "tasklink://pair#e", false))
        assertNull(intentLinkOf(view, "tasklink://pair/more#e", true))
    }
}
