/*
 * Pairs a second Device into the host's vault through Inviter.forVault and the new phone's
 * pairJoiner, by typed code, link or scanned text. Each side moves only on its own pass. The until
 * loops therefore call the host's pass, approve when the host reaches HostStep.Confirm, then call
 * the phone's pass until it reports PairProgress.Paired. One test drives AddDeviceSheet in Compose
 * with an OkHttp interceptor that fires an Approve during the sheet's request. Another checks that
 * a wrong code ends both sides as WrongCode.
 */
package dev.tasks.app.sync

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import dev.tasks.app.ui.sheet.ADD_DEVICE_CHECK
import dev.tasks.app.ui.sheet.ADD_DEVICE_DONE
import dev.tasks.app.ui.sheet.AddDeviceSheet
import dev.tasks.app.ui.theme.TasksTheme
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import dev.tasks.app.ui.qr.ScanResult
import dev.tasks.app.ui.qr.ScanTarget
import dev.tasks.app.ui.qr.routeScan
import uniffi.tasks_core.HostStep

/** Device pairing between two app instances through the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class PairingJobsTest {
    /**
     * The empty rule starts no activity; sheetSaysPairedAfterApprove builds one and sets its
     * content itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The host makes a code, the new phone types it, the host sees the request and approves. */
    @Test
    fun pairWithTypedCode() = runBlocking {
        Device("host").use { host ->
            Device("new").use { phone ->
                host.signUp(newEmail())
                host.hub.start()
                val inviter = host.inviters.forVault(host.vault)
                // With true the invite carries a code to type; spaces are removed before the phone
                // enters it.
                val invite = inviter.createDevicePairing(true)
                var progress = phone.pairJoiner.startCode(invite.code!!.replace(" ", ""))
                // noticed makes the notice check and the approve happen once, even though later
                // rounds may still see Confirm.
                var noticed = false
                until("paired") {
                    val steps = inviter.pass()
                    val confirm = steps[invite.mailboxId] as? HostStep.Confirm
                    if (confirm != null && !noticed) {
                        // With this Confirm pending, pairingNotice names this mailbox and the text
                        // asking the host to check the code.
                        assertEquals(invite.mailboxId to "Phone of new wants to pair. Check the code in Add a device.",
                            pairingNotice(inviter.steps.value, emptySet(), false))
                        // The code the phone shows must equal the code the host is asked to
                        // confirm.
                        assertEquals((progress as PairProgress.ShowCode).code, confirm.code)
                        inviter.approve(invite.mailboxId).getOrThrow()
                        noticed = true
                    }
                    progress = phone.pairJoiner.pass()
                    // Any Failed progress ends the test, with the progress in the message.
                    assertTrue("$progress", progress !is PairProgress.Failed)
                    progress == PairProgress.Paired
                }
                // After pairing, the phone knows of other devices and shows the host's account
                // email.
                assertTrue(phone.vault.hasOtherDevices())
                assertEquals(host.vault.account()!!.emailDisplay, phone.vault.account()?.emailDisplay)
            }
        }
    }

    /** A phone signed up to its own account and then paired is a device of the host's account: it names the host's email. */
    @Test
    fun pairedPhoneTakesTheHostsAccount() = runBlocking {
        Device("host").use { host ->
            Device("new").use { phone ->
                val email = newEmail()
                host.signUp(email)
                // The phone signs up to an account of its own first; pairing still leaves its
                // keeper Ready with the host's email.
                phone.signUp(newEmail())
                host.hub.start()
                val inviter = host.inviters.forVault(host.vault)
                val invite = inviter.createDevicePairing(true)
                phone.pairJoiner.startCode(invite.code!!.replace(" ", ""))
                until("paired") {
                    if (inviter.pass()[invite.mailboxId] is HostStep.Confirm) inviter.approve(invite.mailboxId).getOrThrow()
                    phone.pairJoiner.pass() == PairProgress.Paired
                }
                assertEquals(AccountState.Ready(email), phone.keeper.state.value)
            }
        }
    }

    /** Add a device: an Approve that ends the invite while the sheet's poll is between its pass and its look at the invite still shows the line. */
    @Test
    fun sheetSaysPairedAfterApprove() {
        // No runBlocking around the whole body, since compose.waitUntil needs the test thread;
        // only the suspend steps are wrapped.
        Device("host").use { host ->
            Device("new").use { phone ->
                runBlocking { host.signUp(newEmail()) }
                host.hub.start()
                // The sheet is shown only once the host's vault sync is Online.
                runBlocking { until("the vault syncs") { host.hub.vaultStatus.value is SyncStatus.Online } }
                // lateinit because the interceptor below refers to the inviter, which is built
                // with that interceptor's client.
                lateinit var inviter: Inviter
                // Holds a mailbox id to approve. getAndSet(null) takes it on the next request
                // only, so the Approve is launched once.
                val approveDuringPass = AtomicReference<String?>()
                // The sheet's pass holds the inviter while it reads the mailbox, so an Approve made then runs right after it.
                val http = host.http.newBuilder().addInterceptor { chain ->
                    approveDuringPass.getAndSet(null)?.let { id -> host.scope.launch { inviter.approve(id) }; Thread.sleep(500) }
                    chain.proceed(chain.request())
                }.build()
                // Built by hand rather than through host.inviters so that its mailbox calls use
                // the intercepted client.
                inviter = Inviter.forVault(
                    host.vault, MailboxApi(host.relay, http), inviteeRegistration(host.vault, host.http), { host.hub.pushVault() ?: false },
                )
                Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { TasksTheme { AddDeviceSheet(inviter) {} } }
                fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes()
                // Waits for the sheet to show its pair code, then reads the code's text from the
                // semantics tree.
                compose.waitUntil(20_000) { shown(hasTestTag("add-device-pair-code")).isNotEmpty() }
                val code = shown(hasTestTag("add-device-pair-code")).single().config[SemanticsProperties.Text].single().text
                // The phone pairs in the background, polling every 200 ms, while the test thread
                // watches the sheet.
                val pairing = phone.scope.launch {
                    var progress = phone.pairJoiner.startCode(code.replace(" ", ""))
                    while (progress != PairProgress.Paired) progress = phone.pairJoiner.pass().also { delay(200) }
                }
                compose.waitUntil(20_000) { shown(hasText(ADD_DEVICE_CHECK)).isNotEmpty() }
                // The single pending step key is this invite's mailbox id; setting it arms the
                // interceptor for the sheet's next request.
                approveDuringPass.set(inviter.steps.value.keys.single())
                // Despite the Approve landing mid-pass, the sheet has to reach its done text.
                compose.waitUntil(20_000) { shown(hasText(ADD_DEVICE_DONE)).isNotEmpty() }
                // The new phone finishes its side before its files go with it.
                runBlocking { until("the new phone is paired") { pairing.isCompleted } }
            }
        }
    }

    /** "Your lists are on their way": after pairing, the host's synced list reaches the new phone by the hubs alone. */
    @Test
    fun pairedPhoneGetsTheLists() = runBlocking {
        Device("host").use { host ->
            Device("new", holder = true).use { phone ->
                host.signUp(newEmail())
                val list = host.createSyncedList("Home")
                // The task is added and pushed before pairing, so it can reach the phone only
                // through sync afterwards.
                val id = list.tasks.addTask("Milk", null, null, null, "2026-12-16")
                host.hub.localChange(list.id)
                val inviter = host.inviters.forVault(host.vault)
                // With false the test pairs through the link alone.
                val invite = inviter.createDevicePairing(false)
                phone.pairJoiner.startLink(invite.link)
                until("paired") {
                    if (inviter.pass()[invite.mailboxId] is HostStep.Confirm) inviter.approve(invite.mailboxId).getOrThrow()
                    phone.pairJoiner.pass() == PairProgress.Paired
                }
                phone.hub.start()
                // Only the phone's hub is started here; the list has to arrive within 60 seconds
                // without any further call.
                until("the list reached the phone without Sync now", 60_000) { phone.lists.value.any { it.id == list.id } }
                val held = phone.lists.value.first { it.id == list.id }
                until("the task is there") { held.tasks.task(id) != null }
            }
        }
    }

    /** By scanning: the new phone scans the QR of the sheet's code invite and is paired once the host approves. */
    @Test
    fun pairByScanning() = runBlocking {
        Device("host").use { host ->
            Device("new").use { phone ->
                host.signUp(newEmail())
                host.hub.start()
                val inviter = host.inviters.forVault(host.vault)
                val invite = inviter.createDevicePairing(true)
                val text = scanned(invite.link)
                // The scanner accepts the code invite's text when it was opened for pairing.
                assertTrue(routeScan(text, ScanTarget.PAIR_DEVICE) is ScanResult.Accept)
                var progress = phone.pairJoiner.startLink(text)
                until("paired") {
                    if (inviter.pass()[invite.mailboxId] is HostStep.Confirm) inviter.approve(invite.mailboxId).getOrThrow()
                    progress = phone.pairJoiner.pass()
                    progress == PairProgress.Paired
                }
                // The host side now counts the phone among its devices.
                assertTrue(host.vault.hasOtherDevices())
            }
        }
    }

    /** A wrong typed code: the host's PAKE fails (WrongCode) and the new phone is told the code didn't work. */
    @Test
    fun wrongPairingCode() = runBlocking {
        Device("host").use { host ->
            Device("new").use { phone ->
                host.signUp(newEmail())
                host.hub.start()
                val inviter = host.inviters.forVault(host.vault)
                val invite = inviter.createDevicePairing(true)
                val code = invite.code!!.replace(" ", "")
                // Keeps the first three characters and adds one to the number after them, wrapping
                // at 1000 and padding to three digits; for example 123999 becomes 123000 and
                // 123045 becomes 123046.
                val wrong = code.take(3) + ((code.drop(3).toInt() + 1) % 1000).toString().padStart(3, '0')
                var progress = phone.pairJoiner.startCode(wrong)
                // The host passes every round, but the phone passes only until it fails, so
                // progress keeps the Failed value.
                until("the wrong code ended the pairing") {
                    inviter.pass()
                    if (progress !is PairProgress.Failed) progress = phone.pairJoiner.pass()
                    progress is PairProgress.Failed
                }
                // Both sides report the wrong code, and the phone gains no other devices.
                assertEquals(InviteOutcome.WrongCode, inviter.outcomes.value[invite.mailboxId])
                assertEquals(PairProgress.Failed(PairError.WRONG_CODE), progress)
                assertTrue(!phone.vault.hasOtherDevices())
            }
        }
    }
}
