/*
 * Runs end-to-end sync scenarios between several Device instances that share lists through a
 * relay. Each test opens its devices in nested use blocks, signs the owner up, creates a synced
 * list, shares it to the other devices and starts their hubs. A change made through a list's tasks
 * is announced with localChange or pushed with syncAll, and the other side is then checked inside
 * until blocks. The role, removal and key tests cast a list's sync object to PeoplePort, ListKeys
 * or AuthorityPort and run authority, remover or recovery keeper passes before reading the relay's
 * view. The last tests fetch relay pages directly, to check replaying a page and the Gone answer
 * for a stale cursor.
 */
package dev.tasks.app.sync

import dev.tasks.app.SyncHubAuthority
import dev.tasks.app.data.ListKeys
import dev.tasks.app.leaveList
import dev.tasks.app.removeMember
import dev.tasks.app.setRole
import dev.tasks.app.transferOwner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uniffi.tasks_core.DateRange
import uniffi.tasks_core.ListFilter
import uniffi.tasks_core.Role

/** The sync jobs between app instances through the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    /** A list turned on for sync (group made with the account's pass) and shared: a task added on one shows on the other. */
    @Test
    fun aChangeOnOneDeviceShowsOnTheOther() = runBlocking {
        // The nested use blocks close b before a, so both devices stay open for the whole round
        // trip.
        Device("a").use { a ->
            Device("b").use { b ->
                a.signUp(newEmail())
                val list = a.createSyncedList("Home")
                val held = share(a, list, b)
                // Only b's hub is started here; a announces its changes through localChange
                // instead.
                b.hub.start()
                val id = list.tasks.addTask("Milk", null, null, null, "2026-12-16")
                // The add goes to a's list copy only, and localChange is what hands it to a's hub
                // for pushing.
                a.hub.localChange(list.id)
                until("the task reached b") { held.tasks.task(id) != null }
                assertEquals("Milk", held.tasks.task(id)!!.title)
                // This completes the task on b's copy, so the change then travels back from b to
                // a.
                held.tasks.complete(id, "2026-12-16")
                b.hub.localChange(held.id)
                until("b's tick reached a") { list.tasks.task(id)?.completed == true }
                list.tasks.delete(id)
                a.hub.localChange(list.id)
                until("a's delete reached b") { held.tasks.task(id) == null }
            }
        }
    }

    /** Turning sync on needs a pass: without an account the setup fails; after sign-up it takes one pass and succeeds. */
    @Test
    fun turningSyncOnTakesAPass() = runBlocking {
        Device("a").use { a ->
            val list = dev.tasks.app.data.RustListOpener.create(a.dir, "Home")
            // The list comes from RustListOpener and not from createSyncedList, so the hub must
            // set sync up itself, and there is no account yet.
            a.adopt(list)
            a.hub.start()
            // Without an account there is no pass to spend, so the setup for this list ends as
            // Failed instead of configured.
            until("the setup failed") { a.hub.setups.value[list.id] == SetupState.Failed }
            assertFalse(list.sync.syncInfo().configured)
            a.signUp(newEmail())
            val passes = a.vault.passCount()
            // A recheck runs the failed setup again, now that sign-up has put passes in the vault.
            a.hub.recheck()
            until("sync on") { list.sync.syncInfo().configured }
            // Exactly one pass is spent: if the vault held 5 before the recheck, it must hold 4
            // afterwards.
            assertEquals(passes - 1, a.vault.passCount())
            // A successful setup leaves no entry in setups, so an empty map means no list is still
            // waiting or failed.
            assertTrue(a.hub.setups.value.isEmpty())
        }
    }

    /** "Sync now" pushes a change nobody announced, and the status reads Synced (lists and vault online). */
    @Test
    fun syncNowAndItsStatus() = runBlocking {
        Device("a").use { a ->
            Device("b").use { b ->
                a.signUp(newEmail())
                val list = a.createSyncedList("Home")
                val held = share(a, list, b)
                b.hub.start()
                val id = list.tasks.addTask("Bread", null, null, null, "2026-12-16")
                // No localChange is announced; syncAll alone must find and push the new task.
                a.hub.syncAll()
                // Each evaluation of the condition first runs b's syncAll, so b pulls instead of
                // waiting for a notice.
                until("the task reached b") { b.hub.syncAll(); held.tasks.task(id) != null }
                until("a reads Synced") {
                    // The summary combines every list status with every setup state, so it reads
                    // Synced only once no setup is left pending or failed.
                    syncSummaryText(syncSummary(a.hub.statuses.value.values, a.hub.setups.value.values)) == "Synced"
                }
                assertTrue(a.hub.statuses.value[list.id] is SyncStatus.Online)
                until("a's vault reads online") { a.hub.vaultStatus.value is SyncStatus.Online }
            }
        }
    }

    /** The owner makes a member admin, then owner; the relay and the member's device follow. */
    @Test
    fun changeRoleAndTransferOwnership() = runBlocking {
        Device("a").use { a ->
            Device("b").use { b ->
                a.signUp(newEmail())
                val list = a.createSyncedList("Club")
                val held = share(a, list, b)
                b.hub.start()
                val people = list.sync as PeoplePort
                val theirs = held.sync as PeoplePort
                // Bea's id is looked up by her display name, which share gave b's member.
                val bea = people.members().first { it.name == "Bea" }.memberId
                // This builds a relay client from a's HTTP client, bound to this list, for
                // checking what the relay records.
                val relay = SyncHubAuthority(a.http)(list)
                // The relay knows Bea under its own member identity, which is looked up through
                // a's list before any change is made.
                val beaAtRelay = (list.sync as AuthorityPort).relayMember(bea)!!

                setRole(people, bea, Role.ADMIN)
                a.hub.localChange(list.id)
                until("b is admin") { theirs.myRole() == Role.ADMIN }
                // The authority pass brings the role change to the relay, and the assertion after
                // it reads the relay's member list.
                a.authority.pass(list.id)
                assertTrue(RelayMember(beaAtRelay, Role.ADMIN) in relay.members())

                transferOwner(people, bea)
                a.hub.localChange(list.id)
                until("b owns the list") { theirs.myRole() == Role.OWNER }
                a.authority.pass(list.id)
                assertTrue(RelayMember(beaAtRelay, Role.OWNER) in relay.members())
                // After the transfer the former owner stays on the list as an admin.
                assertEquals(Role.ADMIN, people.myRole())
            }
        }
    }

    /**
     * The owner removes a member (revoked at the relay), then changes the key; the member who stays
     * gets the new key and new tasks, the removed one gets neither.
     */
    @Test
    fun removeMemberThenChangeKey() = runBlocking {
        Device("a").use { a ->
            Device("b").use { b ->
                Device("c").use { c ->
                    a.signUp(newEmail())
                    val list = a.createSyncedList("Flat")
                    val gone = share(a, list, b, "Bea")
                    val stays = share(a, list, c, "Cid")
                    b.hub.start()
                    c.hub.start()
                    val people = list.sync as PeoplePort
                    removeMember(people, people.members().first { it.name == "Bea" }.memberId)
                    a.hub.localChange(list.id)
                    // The remover is created once and reused, so the key change later runs on the
                    // same object that carried out the revoke.
                    val remover = a.removers.forList(list)
                    // Every check runs a remover pass, and an empty pendingRevokes list shows the
                    // relay has revoked b.
                    until("b revoked") { remover.pass(); people.pendingRevokes().isEmpty() }
                    until("b knows it was removed") { (gone.sync as PeoplePort).removed() }

                    // This takes the newest key epoch c holds before the change, for comparing
                    // afterwards.
                    val before = (stays.sync as ListKeys).heldEpochs().max()
                    assertTrue(remover.changeKey())
                    until("c holds the new key") { (stays.sync as ListKeys).heldEpochs().max() > before }
                    val id = list.tasks.addTask("Rent", null, null, null, "2026-12-16")
                    a.hub.localChange(list.id)
                    until("c got the task") { stays.tasks.task(id) != null }
                    // b was removed before the key change, so it must hold neither the new task
                    // nor an epoch above the old maximum.
                    assertNull(gone.tasks.task(id))
                    assertFalse((gone.sync as ListKeys).heldEpochs().max() > before)
                }
            }
        }
    }

    /**
     * With three accounts on one list: the recovery keepers leave each other's recovery devices alone, so
     * "Change key" is asked of the owner and the admin only after the member leaves, and not again once changed.
     */
    @Test
    fun theKeyPromptComesOnlyWhenADeviceLeaves() = runBlocking {
        Device("a").use { a ->
            Device("b").use { b ->
                Device("c").use { c ->
                    val all = listOf(a, b, c)
                    all.forEach { it.signUp(newEmail()) }
                    val list = a.createSyncedList("Chores")
                    val dan = share(a, list, b, "Dan")
                    val eve = share(a, list, c, "Eve")
                    b.hub.start()
                    c.hub.start()
                    val people = list.sync as PeoplePort
                    // Dan is made admin, so that both a and b later count as someone who can be
                    // prompted to change the key.
                    setRole(people, people.members().first { it.name == "Dan" }.memberId, Role.ADMIN)
                    a.hub.localChange(list.id)
                    until("b is admin") { (dan.sync as PeoplePort).myRole() == Role.ADMIN }
                    // This maps each device to its own copy of the list, so every device's passes
                    // and checks use that device's copy.
                    val copies = mapOf(a to list, b to dan, c to eve)
                    val failures = mutableListOf<String>()
                    // Keeper passes on every phone, pushed and pulled by all; then the owner's and admin's sheet flags.
                    suspend fun prompts(): List<Boolean> {
                        // Three rounds of keeper passes and syncs let what one device publishes
                        // reach the others and get answered in turn.
                        repeat(3) {
                            for (d in all) {
                                // Failures from every keeper pass are collected here and must all
                                // be empty at the end.
                                failures += d.recoveryKeeper.pass(true).failures
                                d.hub.syncAll()
                            }
                            until("all on the list pulled") {
                                // All copies not marked removed must report the same cursor;
                                // cursors 7, 7, 7 form the set {7} of size 1.
                                copies.values.filter { !(it.sync as PeoplePort).removed() }.map { it.sync.syncInfo().cursor }.toSet().size == 1
                            }
                        }
                        // The flags are read for a (owner) and then b (admin), in that order.
                        return listOf(a, b).map { d ->
                            d.removers.passAll(listOf(copies.getValue(d)))
                            d.removers.forList(copies.getValue(d)).prompt.value
                        }
                    }
                    // While all three accounts stay, the keepers' recovery devices do not raise
                    // the key prompt.
                    assertEquals(listOf(false, false), prompts())

                    leaveList(eve.sync as PeoplePort)
                    c.hub.localChange(eve.id)
                    // c runs its own remover pass after announcing the leave.
                    c.removers.forList(eve).pass()
                    assertEquals(listOf(true, true), prompts())
                    val before = (dan.sync as ListKeys).heldEpochs().max()
                    // Here the admin changes the key, and not the owner.
                    assertTrue(b.removers.forList(dan).changeKey())
                    // A single key change clears the prompt for both owner and admin.
                    assertEquals(listOf(false, false), prompts())
                    val id = dan.tasks.addTask("Weed", null, null, null, "2026-12-16")
                    b.hub.localChange(dan.id)
                    until("a got the task") { list.tasks.task(id) != null }
                    assertNull(eve.tasks.task(id))
                    assertFalse((eve.sync as ListKeys).heldEpochs().max() > before)
                    assertEquals(emptyList<String>(), failures)
                }
            }
        }
    }

    /** Applying a page twice changes nothing the second time: no duplicate, nothing reported as changed. */
    @Test
    fun applyingAPageAgainChangesNothing() = runBlocking {
        Device("a").use { a ->
            Device("b").use { b ->
                a.signUp(newEmail())
                val list = a.createSyncedList("Home")
                val held = share(a, list, b)
                b.hub.start()
                val id = list.tasks.addTask("Eggs", null, null, null, "2026-12-16")
                a.hub.localChange(list.id)
                until("the task reached b") { held.tasks.task(id) != null }
                // b's hub is stopped, so only the manual applyPage below touches b's copy.
                b.hub.stop()
                // Page 0 is fetched, which holds the frames b has already applied.
                val page = SyncHubAuthority(b.http)(held).page(0) as Page.Frames
                val before = held.tasks.list("2026-12-16", ListFilter(DateRange.UPCOMING, false, false))
                val again = held.sync.applyPage(page.bytes)
                // Applying the same bytes a second time reports no change, and the task list stays
                // the same.
                assertFalse(again.changed)
                assertEquals(before, held.tasks.list("2026-12-16", ListFilter(DateRange.UPCOMING, false, false)))
            }
        }
    }

    /** A device that was away past a snapshot gets 410 for its cursor and catches up from the log and the snapshot. */
    @Test
    fun catchUpFromTheSnapshotAfterGone() = runBlocking {
        Device("a").use { a ->
            Device("b").use { b ->
                a.signUp(newEmail())
                val list = a.createSyncedList("Home")
                val held = share(a, list, b)
                b.hub.start()
                val first = list.tasks.addTask("Task 0", null, null, null, "2026-12-16")
                a.hub.localChange(list.id)
                until("the first task reached b") { held.tasks.task(first) != null }
                b.hub.stop()
                val relay = SyncHubAuthority(a.http)(list)
                // last always holds the id of the newest task, which is the one b must finally
                // receive.
                var last = first
                var n = 1
                // Tasks keep being added and synced until the relay reports a snapshot.
                until("a put a snapshot", 60_000) {
                    last = list.tasks.addTask("Task ${n++}", null, null, null, "2026-12-16")
                    a.hub.syncAll()
                    relay.snapshot() != null
                }
                // Once the snapshot exists, b's stored cursor is answered with Page.Gone and no
                // frames.
                assertEquals(Page.Gone, SyncHubAuthority(b.http)(held).page(held.sync.syncInfo().cursor.toLong()))
                b.hub.start()
                // After restarting, b must catch up to the newest task even though its cursor was
                // refused.
                until("b caught up", 30_000) { held.tasks.task(last) != null }
            }
        }
    }
}
