/*
 * Runs invite and join jobs between in-process Device instances. The host makes an invite through
 * Inviter, and the guest's joiner starts from its link. Each side advances only when the test
 * calls pass, so the until loops call the guest and host passes in turn. Outcomes, waiting joins
 * and failures are maps keyed by mailbox id and read through value. The failure helper turns a
 * JoinFailedException into its JoinError.
 */
package dev.tasks.app.sync

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import dev.tasks.app.leaveList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import dev.tasks.app.ui.qr.SCAN_INVITE_NOT_PAIRING
import dev.tasks.app.ui.qr.ScanResult
import dev.tasks.app.ui.qr.ScanTarget
import dev.tasks.app.ui.qr.routeScan
import uniffi.tasks_core.HostStep

/** The invite jobs between app instances through the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class InviteJobsTest {
    /** The guest joins from the link, the host learns who joined and both see the guest as a member. */
    @Test
    fun inviteAndJoinFromLink() = runBlocking {
        // Nested use closes both devices when the test body ends, including when an assertion
        // throws.
        Device("host").use { host ->
            Device("guest").use { guest ->
                host.signUp(newEmail())
                val list = host.createSyncedList("Groceries")
                // share runs a whole invite from host to guest under the given name and returns
                // the list the guest ends up holding.
                val held = share(host, list, guest, "Bea")
                assertEquals("Groceries", held.name)
                // outcomes is keyed by mailbox id, so the loop checks only the values for a Joined
                // entry under the guest's name.
                val inviter = host.inviters.forList(list)
                until("the host saw the join") {
                    inviter.pass()
                    inviter.outcomes.value.values.contains(InviteOutcome.Joined("Bea"))
                }
                // The guest's hub has to run before membership changes travel between the two
                // copies of the list.
                guest.hub.start()
                until("the host has Bea") { list.tasks.members().any { it.name == "Bea" } }
                // The guest's own copy lists the guest as well, not only the host's copy.
                assertTrue(held.tasks.members().any { it.name == "Bea" })
            }
        }
    }

    /** The guest scans the host's invite QR; the scanner takes it as an invite, not as a pairing code. */
    @Test
    fun joinByScanningTheCode() = runBlocking {
        Device("host").use { host ->
            Device("guest").use { guest ->
                host.signUp(newEmail())
                val list = host.createSyncedList("Shop")
                // create returns an invite carrying both a link and the mailbox id used as the key
                // for later steps.
                val invite = host.inviters.forList(list).create()
                val text = scanned(invite.link)
                assertTrue(routeScan(text, ScanTarget.JOIN_LIST) is ScanResult.Accept)
                // The same scanned text is refused with a fixed message when the scanner was
                // opened for pairing a device.
                assertEquals(ScanResult.Message(SCAN_INVITE_NOT_PAIRING), routeScan(text, ScanTarget.PAIR_DEVICE))
                // Joining with the scanned text, rather than the raw link, lands on the host's
                // list id.
                assertEquals(list.id, share(host, list, guest, link = text).id)
            }
        }
    }

    /** The host declines the guest at the code; the guest's join fails for good and can be dismissed. */
    @Test
    fun declinedInviteFailsTheJoin() = runBlocking {
        Device("host").use { host ->
            Device("guest").use { guest ->
                host.signUp(newEmail())
                val list = host.createSyncedList("Chores")
                val inviter = host.inviters.forList(list)
                val invite = inviter.create()
                // start returns a join handle that each later pass of the guest takes.
                val join = guest.joiner.start(invite.link, "Eve")
                // inviter.pass returns the host's current step per mailbox; the loop stops once
                // this invite waits at Confirm.
                until("the host asks to confirm") {
                    guest.joiner.pass(join)
                    inviter.pass()[invite.mailboxId] is HostStep.Confirm
                }
                // Revoking at Confirm is how the host declines; the outcome for this mailbox
                // becomes Cancelled.
                inviter.revoke(invite.mailboxId)
                assertEquals(InviteOutcome.Cancelled, inviter.outcomes.value[invite.mailboxId])
                // The guest cannot tell a decline from a used link: its next pass fails with
                // AlreadyUsed.
                assertEquals(JoinError.AlreadyUsed, failure { guest.joiner.pass(join) })
                assertEquals(mapOf(invite.mailboxId to JoinError.AlreadyUsed), guest.joiner.failed.value)
                // dismiss removes the failure from failed by mailbox id, so the failed map ends
                // empty.
                guest.joiner.dismiss(invite.mailboxId)
                assertTrue(guest.joiner.failed.value.isEmpty())
                // The declined guest never became a member of the host's list.
                assertTrue(list.tasks.members().none { it.name == "Eve" })
            }
        }
    }

    /** The guest's side: backing out of a waiting join ends it; the host's request goes, the link starts anew. */
    @Test
    fun guestBacksOutOfAWaitingJoin() = runBlocking {
        Device("host").use { host ->
            Device("guest").use { guest ->
                host.signUp(newEmail())
                val list = host.createSyncedList("Errands")
                val inviter = host.inviters.forList(list)
                val invite = inviter.create()
                val join = guest.joiner.start(invite.link, "Eve")
                until("the host asks to confirm") {
                    guest.joiner.pass(join)
                    inviter.pass()[invite.mailboxId] is HostStep.Confirm
                }
                // decline ends the waiting join, and the test waits for it to finish before
                // checking either side.
                guest.joiner.decline(invite.mailboxId).join()
                assertTrue(guest.joiner.waiting.value.isEmpty())
                // After the guest backs out, the host has no step left for any mailbox.
                assertTrue(inviter.pass().isEmpty())
                assertEquals(InviteOutcome.Expired, inviter.outcomes.value[invite.mailboxId])
                // A second start with the same link gives a fresh handle, not the join that was
                // declined.
                assertNotSame(join, guest.joiner.start(invite.link, "Eve"))
            }
        }
    }

    /** A used link and a revoked link are refused to the next guest; a pasted non-link is not a link. */
    @Test
    fun usedAndRevokedLinksAreRefused() = runBlocking {
        Device("host").use { host ->
            Device("guest").use { guest ->
                Device("late").use { late ->
                    host.signUp(newEmail())
                    val list = host.createSyncedList("Trip")
                    val inviter = host.inviters.forList(list)
                    val used = inviter.create()
                    // This share uses up the first invite, so the late device finds it already
                    // used.
                    share(host, list, guest, link = used.link)
                    assertEquals(JoinError.AlreadyUsed, failure { late.joiner.pass(late.joiner.start(used.link, "Late")) })
                    val revoked = inviter.create()
                    // This invite is revoked before any guest touches it, yet the late device gets
                    // the same AlreadyUsed.
                    inviter.revoke(revoked.mailboxId)
                    assertEquals(JoinError.AlreadyUsed, failure { late.joiner.pass(late.joiner.start(revoked.link, "Late")) })
                    // A URL of the right shape with an unusable fragment fails in start itself,
                    // before any pass.
                    assertEquals(JoinError.NotALink, failure { late.joiner.start("https://tasks.example/join#nope", "Late") })
                }
            }
        }
    }

    /**
     * A guest who left joins again with a new invite; the old read-only copy gives way and tasks go
     * both ways. A further invite while on the list ends with "already on this list".
     */
    @Test
    fun aLeftListIsJoinedAgain() = runBlocking {
        Device("host").use { host ->
            Device("guest", holder = true).use { guest ->
                host.signUp(newEmail())
                val list = host.createSyncedList("Garden")
                // The first share gives the guest a copy that it then leaves.
                val old = share(host, list, guest)
                leaveList(old.sync as PeoplePort)
                guest.hub.start()
                // Leaving marks the guest inactive on the host's side rather than removing the
                // entry.
                until("the host sees the guest gone") { (list.sync as PeoplePort).members().none { it.name == "Bea" && it.active } }
                // A second share of the same list brings the guest back.
                val held = share(host, list, guest)
                assertFalse((held.sync as PeoplePort).removed())
                // The guest holds a single list whose sync is the new copy's, so the old read-only
                // copy was replaced rather than kept beside it.
                assertSame(held.sync, guest.lists.value.single().sync)
                val id = list.tasks.addTask("Seeds", null, null, null, "2026-12-17")
                // localChange after each local edit makes that side push; the until then waits for
                // the other side to pull.
                host.hub.localChange(list.id)
                until("the guest has the host's task") { held.tasks.task(id) != null }
                val back = held.tasks.addTask("Rake", null, null, null, "2026-12-17")
                guest.hub.localChange(held.id)
                until("the host has the guest's task") { list.tasks.task(back) != null }

                // A third invite while the guest is still a member has to end with AlreadyOnList.
                val inviter = host.inviters.forList(list)
                val again = inviter.create()
                val join = guest.joiner.start(again.link, "Bea")
                assertEquals(JoinError.AlreadyOnList, failure {
                    // The loop has no exit of its own. It ends only when pass throws
                    // JoinFailedException, which failure catches. On timeout, withTimeout throws
                    // an exception that failure does not catch, so the test errors.
                    withTimeout(20_000) { while (true) {
                        guest.joiner.pass(join)
                        if (inviter.pass()[again.mailboxId] is HostStep.Confirm) inviter.approve(again.mailboxId).getOrThrow()
                    } }
                })
            }
        }
    }

    /** An invite left past its expiry: the guest's join fails as used or expired, the host marks it expired. */
    @Test
    fun expiredInvite() = runBlocking {
        Device("host").use { host ->
            Device("guest").use { guest ->
                host.signUp(newEmail())
                val list = host.createSyncedList("Garden")
                val inviter = host.inviters.forList(list)
                val invite = inviter.create()
                val join = guest.joiner.start(invite.link, "Ann")
                // One pass before the clock moves, so the join is under way when the invite
                // expires.
                guest.joiner.pass(join)
                // The relay clock runs 49 * 3600 = 176,400 seconds, or 49 hours, ahead only inside
                // this block; both passes have to run in it.
                relayClockAhead(49 * 3600L) {
                    // An expired invite shows the guest the same AlreadyUsed as a used one.
                    assertEquals(JoinError.AlreadyUsed, failure { guest.joiner.pass(join) })
                    inviter.pass()
                }
                // The host marks the invite Expired, and no invite is left open.
                assertEquals(InviteOutcome.Expired, inviter.outcomes.value[invite.mailboxId])
                assertTrue(inviter.open().isEmpty())
            }
        }
    }

    /**
     * Runs the block and returns the JoinError of the first JoinFailedException. Any other
     * exception passes through, and a normal return fails the test.
     */
    private suspend fun failure(block: suspend () -> Any): JoinError {
        try {
            block()
        } catch (e: JoinFailedException) {
            return e.error
        }
        fail("the join did not fail")
        // fail returns Unit to the compiler, so this throw is needed for the function to type as
        // returning JoinError.
        throw AssertionError()
    }
}
