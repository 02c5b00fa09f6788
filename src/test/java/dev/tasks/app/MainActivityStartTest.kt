package dev.tasks.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import dev.tasks.app.data.AppBed
import dev.tasks.app.sync.TestRelay
import dev.tasks.app.ui.account.WELCOME_TITLE
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /** The relay stand-in, and a cold process (keystore provider, nothing held), come before the activity starts. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestRelay.process
            AppBed.restart()
        }
    }).around(compose)

    /** A new install opens its stores (key minted through the keystore) and shows Welcome, not the store error. */
    @Test
    fun newInstallShowsWelcome() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Sign up")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(WELCOME_TITLE).assertExists()
        compose.onNodeWithText("I already have an account").assertExists()
    }
}
