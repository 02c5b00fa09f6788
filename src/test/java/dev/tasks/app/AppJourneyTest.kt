package dev.tasks.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import dev.tasks.app.data.AppBed
import dev.tasks.app.sync.AccountBed
import dev.tasks.app.sync.Device
import dev.tasks.app.sync.SignInResult
import dev.tasks.app.sync.TestRelay
import dev.tasks.app.sync.TicketResult
import dev.tasks.app.sync.newEmail
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uniffi.tasks_core.HostStep

/** The jobs done from the start: MainActivity launched on a new install and driven through what shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class AppJourneyTest {
    private val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    /** The relay stand-in, and a cold process (keystore provider, nothing held), come before the activity starts. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestRelay.process
            AppBed.restart()
            // A cold process holds no invite joiner either (it keeps the files directory it was made for).
            AppJoiner::class.java.getDeclaredField("joiner").apply { isAccessible = true }.set(AppJoiner, null)
        }
    }).around(compose)

    @After
    fun close() {
        scenario?.close()
    }

    /** Sign up from Welcome with the emailed code and a password, confirm the recovery words, reach the lists. */
    @Test
    fun signUpFromWelcome() {
        launch()
        signUp()
        val words = (1..12).map { compose.onNode(hasTestTag("recovery-word-$it")).fetchSemanticsNode().config[SemanticsProperties.Text].single().text }
        assertEquals(12, words.count { it.matches(Regex("[a-z]+")) })
        compose.onNode(hasText("Continue")).assertIsNotEnabled()
        confirmWords()
    }

    /**
     * Right after sign-up: with nothing else done on this phone, Settings says Synced and another phone signs in to
     * the new account with its password (a wrong one does not open it).
     */
    @Test
    fun signInOnAnotherPhoneRightAfterSignUp() {
        launch()
        val email = signUp()
        confirmWords()
        tap("Settings")
        see("Synced")
        val phone = AccountBed.device()
        val ticket = runBlocking {
            assertTrue(phone.keeper.requestCode(email))
            (phone.keeper.ticket(email, AccountBed.code(email)) as TicketResult.Ticket).ticket
        }
        assertEquals(SignInResult.Unlock, runBlocking { phone.keeper.signInWithTicket(email, ticket, "wrong horse") })
        // This phone's first pass runs on while the other phone tries, as a person takes a while to get there.
        var tried = 0L
        until("the other phone signs in") {
            System.currentTimeMillis() - tried > 3_000 && runBlocking {
                tried = System.currentTimeMillis()
                phone.keeper.signInWithTicket(email, ticket, "correct horse") == SignInResult.Done
            }
        }
    }

    /** A new list from the empty task list, a task added with the add control, completed by its checkbox. */
    @Test
    fun addAndCompleteATask() {
        launch()
        signUp()
        confirmWords()
        tap("New list")
        type("Home")
        tap("Create")
        tap("Add task")
        type("Buy milk")
        tap("Add")
        val box = hasContentDescription("Buy milk") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)
        until("the task shows, not completed") { compose.onAllNodes(box and hasStateDescription("Not completed")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(box).performClick()
        until("the task shows completed") { compose.onAllNodes(box and hasStateDescription("Completed")).fetchSemanticsNodes().isNotEmpty() }
        // A swipe left deletes it once, so its Undo stays and brings it back.
        compose.onAllNodes(hasText("Buy milk"))[0].performTouchInput { swipeLeft(startX = right, endX = right - 800f) }
        see("Task deleted")
        compose.waitForIdle()
        tap("Undo")
        until("the task is back") { compose.onAllNodes(box).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * An invite link opens the app on a new install; Welcome asks to sign up for it, then the join screen
     * shows the code the inviter sees, and once they approve, the joined list shows.
     */
    @Test
    fun joinFromAnInviteLink() = withInvite { link, join ->
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(AppBed.context, MainActivity::class.java))
        see("Sign up to join the list you were invited to.")
        signUp()
        confirmWords("Join a list")
        join()
    }

    /** A signed-up person pastes an invite link through the list switcher's "Join with a link". */
    @Test
    fun joinByPastingALink() = withInvite { link, join ->
        launch()
        signUp()
        confirmWords()
        tap("Switch list, current: Kromba")
        tap("Join with a link")
        type(link)
        tap("Join")
        join()
    }

    /**
     * The start-up check finds a newer release in the relay stand-in's latest.json, reached at the app's own
     * https://tasks.example/latest.json; the task list offers it, Download opens its page, Not now hides it.
     */
    @Test
    fun updateOfferedOnTheTaskList() {
        val latest = TestRelay.process.latest
        latest.writeText("""{"versionCode":11,"versionName":"0.5.0","url":"https://updates.example/b.apk"}""")
        val https = forwardHttpsPort()
        try {
            launch()
            signUp()
            confirmWords()
            tap("Download")
            assertEquals("https://updates.example/b.apk", shadowOf(AppBed.context as Application).nextStartedActivity.dataString)
            tap("Not now")
            until("the offer is gone") { nodes("A new version of Kromba is available.").isEmpty() }
        } finally {
            https.close()
            latest.delete()
        }
    }

    /** Settings → Delete account with the password and the emailed code wipes the phone; Welcome shows and signs up anew. */
    @Test
    fun deleteTheAccount() {
        launch()
        val email = signUp()
        confirmWords()
        tap("Settings")
        compose.onNode(hasText("Delete account")).performScrollTo().performClick()
        type("correct horse", "Your password")
        compose.onNode(hasTestTag("delete-account-confirm")).performClick()
        see("We sent a code to $email. Enter it to delete your account.")
        type(TestRelay.process.lastCode(email) ?: error("no code for $email"), "6-digit code")
        tap("Continue")
        see("Shared lists for your household, on every phone.")
        signUp()
        confirmWords()
    }

    /** Settings, Change password with the current one and the emailed code; another phone then signs in with the new one only. */
    @Test
    fun changePasswordInSettings() {
        val email = newEmail()
        launch()
        signUp(email)
        confirmWords()
        tap("Settings")
        tap("Change password")
        type("correct horse", "Your password")
        tap("Continue")
        see("We sent a code to $email. Enter it to change your password.")
        type(TestRelay.process.lastCode(email)!!, "6-digit code")
        tap("Continue")
        type("battery staple", "Password")
        type("battery staple", "Again")
        tap("Continue")
        until("the new password is on the relay") { nodes("Choose a new password.").isEmpty() }
        runBlocking {
            val phone = AccountBed.device()
            assertTrue(phone.keeper.requestCode(email))
            val ticket = (phone.keeper.ticket(email, TestRelay.process.lastCode(email)!!) as TicketResult.Ticket).ticket
            assertEquals(SignInResult.Unlock, phone.keeper.signInWithTicket(email, ticket, "correct horse"))
            assertEquals(SignInResult.Done, phone.keeper.signInWithTicket(email, ticket, "battery staple"))
        }
    }

    /** Settings, Change the email with the current address's code and the new one's (a wrong one refused). */
    @Test
    fun changeEmailInSettings() {
        val (old, new) = newEmail() to newEmail()
        launch()
        signUp(old)
        confirmWords()
        tap("Settings")
        tap("Change")
        see("We sent a code to $old.")
        type(TestRelay.process.lastCode(old)!!, "6-digit code")
        tap("Continue")
        see("Enter your new email. We'll send a code there.")
        // The proof of the current address outlives the page's recreation (a turn of the phone).
        scenario!!.recreate()
        type(new, "Email")
        tap("Continue")
        see("If that email can be used, a code is on its way.")
        val code = TestRelay.process.lastCode(new)!!
        type(if (code == "000000") "111111" else "000000", "6-digit code")
        tap("Continue")
        see("That code isn't right. Check it and try again.")
        compose.onNode(hasSetTextAction() and hasContentDescription("6-digit code")).performTextReplacement(code)
        tap("Continue")
        see(new)
        see("Change password")
    }

    /**
     * A new phone gets in with the words of a phone already signed up, is asked about that phone, unpairs
     * it with the emailed code, and the first phone learns it was unpaired.
     */
    @Test
    fun unpairTheOtherPhoneAfterWords() {
        val first = AccountBed.device()
        val email = runBlocking { AccountBed.signUp(first) }
        val (name, words) = runBlocking { first.vault.devices().single { it.thisDevice }.name to first.vault.recovery()!!.words }
        launch()
        tap("Use recovery words")
        type(words.joinToString(" "))
        tap("Continue")
        type("correct horse", "Password")
        type("correct horse", "Again")
        tap("Continue")
        see("Do you still have these?")
        tap("Unpair $name")
        see("Unpair $name?")
        compose.onNode(hasTestTag("confirm-unpair")).performClick()
        see("Write down your new recovery phrase")
        tap("I've written these down")
        tap("Continue")
        see("We sent a code to $email. Enter it to finish unpairing $name.")
        type(TestRelay.process.lastCode(email)!!, "6-digit code")
        tap("Continue")
        see("Done")
        until("the first phone learns it was unpaired") { runBlocking { first.hub.pullVault(); first.vault.removed() } }
    }

    private fun launch(intent: Intent = Intent(AppBed.context, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Runs [block] with the link of an invite to "Groceries" made on another device (signed up, its list synced),
     * and a join that, on the join screen, names the guest "Bea", checks the code shown is the one the inviter
     * is asked to confirm, has the inviter approve, and waits for the joined list.
     */
    private fun withInvite(block: (link: String, join: () -> Unit) -> Unit) {
        val host = Device("host")
        try {
            val (inviter, invite) = runBlocking {
                host.signUp(newEmail())
                host.inviters.forList(host.createSyncedList("Groceries")).let { it to it.create() }
            }
            // The other device's setup used this process's holders; the app starts cold.
            AppBed.restart()
            block(invite.link) {
                see("Join a list")
                type("Bea")
                tap("Join")
                // The inviter's app passes its invites as it runs: the guest's code shows once it has answered.
                var step: HostStep? = null
                until("the inviter is asked to confirm and the code shows") {
                    step = runBlocking { inviter.pass()[invite.mailboxId] }
                    step is HostStep.Confirm && nodes("Read this code to the person who invited you:").isNotEmpty()
                }
                val code = compose.onNode(hasTestTag("join-code")).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
                assertEquals(HostStep.Confirm("Bea", code), step)
                runBlocking { inviter.approve(invite.mailboxId).getOrThrow() }
                see("You joined Groceries.")
                see("Switch list, current: Groceries")
            }
        } finally {
            host.close()
        }
    }

    /** Signs up a new email from Welcome as the screens ask, up to the recovery words; returns the email. */
    private fun signUp(email: String = newEmail()): String {
        tap("Sign up")
        type(email, "Email")
        tap("Continue")
        see("If that email can be used, a code is on its way.")
        type(TestRelay.process.lastCode(email) ?: error("no code for $email"), "6-digit code")
        tap("Continue")
        type("correct horse", "Password")
        type("correct horse", "Again")
        tap("Continue")
        see("Write down your recovery phrase")
        return email
    }

    /**
     * Forwards loopback port 443, where the JVM's hosts file sends the app's fixed https://tasks.example/, to the
     * relay stand-in's port.
     */
    private fun forwardHttpsPort(): ServerSocket {
        val server = ServerSocket(443, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                val inbound = runCatching { server.accept() }.getOrNull() ?: break
                val outbound = Socket(InetAddress.getLoopbackAddress(), TestRelay.process.port)
                for ((from, to) in listOf(inbound to outbound, outbound to inbound)) thread(isDaemon = true) {
                    runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
                    runCatching { to.shutdownOutput() }
                }
            }
        }
        return server
    }

    /** Ticks the recovery words as written down, continues, and waits for what comes next. */
    private fun confirmWords(next: String = "No lists") {
        tap("I've written these down")
        tap("Continue")
        see(next)
    }

    /** Waits until something on screen shows [text] (or has it as description). */
    private fun see(text: String) = until("\"$text\" shows") { nodes(text).isNotEmpty() }

    /** Waits until [done] holds, running the app's loopers and letting its time go on. */
    private fun until(what: String, ms: Long = 20_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting until $what; the screen shows ${shown()}" }
            Thread.sleep(20)
            // Time goes on for the app's timers and its screens' polls alike.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
        }
    }

    /** The texts and descriptions on screen, for a failure's message. */
    private fun shown(): List<String> = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + n.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } }

    private fun nodes(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes()

    /** Taps what shows [text], once it shows. */
    private fun tap(text: String) {
        see(text)
        val id = nodes(text).first().id
        // Settings scrolls: what is below the fold is scrolled to first.
        compose.onNode(SemanticsMatcher("id $id") { it.id == id }).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Types [text] into the field labelled [label], or into the only field on screen, once it shows. */
    private fun type(text: String, label: String? = null) {
        val field = if (label == null) hasSetTextAction() else hasSetTextAction() and hasContentDescription(label)
        until("a field ${label ?: ""} shows") { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performTextInput(text)
    }
}
