package dev.tasks.app.sync

import dev.tasks.app.sync.AccountBed.code
import dev.tasks.app.sync.AccountBed.device
import dev.tasks.app.sync.AccountBed.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeletionJobsTest {
    /** The deleter of [phone], wired as MainActivity wires it; these phones hold no lists. */
    private fun deleter(phone: AccountBed.Device, wiped: MutableList<String>) = AccountDeleter(
        phone.vault,
        { emptyList() },
        AccountApi(AccountBed.url, AccountBed.http),
        { phone.keeper.accountAuth() },
        object : DeletionSteps {
            override suspend fun push(list: DeletionList) = error("no lists here")
            override suspend fun pullVault() = phone.hub.pullVault()
            override suspend fun refused(list: DeletionList?) =
                phone.hub.lastFailure(list?.id)?.let { AccountDeleter.isPermanent(it) } == true
            override suspend fun ownerAtRelay(list: DeletionList, memberId: String) = error("no lists here")
            override suspend fun revoke(list: DeletionList) = error("no lists here")
            override suspend fun sendOwner(list: DeletionList) = error("no lists here")
            override suspend fun wipe() {
                wiped += phone.dir.path
            }
        },
        pause = {},
        passwordMatches = { phone.keeper.passwordMatches(it) },
    )

    /**
     * Password and emailed code start the deletion; the drive finishes it at the relay, whose tombstone
     * the vault verifies, and wipes the phone. A wrong password or code starts nothing.
     */
    @Test
    fun deleteTheAccount() = runBlocking {
        val phone = device()
        val email = signUp(phone, password = "password1")
        val wiped = mutableListOf<String>()
        val deleter = deleter(phone, wiped)
        assertFalse(deleter.inProgress())
        assertTrue(deleter.sendCode(email))
        val code = code(email)
        val wrong = if (code == "000000") "111111" else "000000"
        assertEquals(StartResult.WrongPassword, deleter.start(emptyList(), "password9", email, code))
        assertEquals(StartResult.WrongCode, deleter.start(emptyList(), "password1", email, wrong))
        assertFalse(deleter.inProgress())
        assertEquals(StartResult.Started, deleter.start(emptyList(), "password1", email, code))
        assertTrue(deleter.inProgress())
        assertEquals(DeletionState.Done, deleter.drive())
        assertEquals(listOf(phone.dir.path), wiped)
        val group = phone.vault.syncInfo()!!.groupId!!
        val log = (AccountApi(AccountBed.url, AccountBed.http).tombstone(group) as TombstoneRead.Deleted).log
        assertTrue(phone.vault.verifyTombstone(log))
        // A tombstone changed by one byte does not verify.
        assertFalse(phone.vault.verifyTombstone(log.copyOf().also { it[10] = (it[10] + 1).toByte() }))
    }

    /** Two phones of one account: the first signs up (password1), the other signs in to it. */
    private suspend fun twoPhones(): Triple<AccountBed.Device, AccountBed.Device, String> {
        val first = device()
        val email = signUp(first, password = "password1")
        val phone = device()
        phone.keeper.requestCode(email)
        val ticket = (phone.keeper.ticket(email, code(email)) as TicketResult.Ticket).ticket
        assertEquals(SignInResult.Done, phone.keeper.signInWithTicket(email, ticket, "password1"))
        return Triple(first, phone, email)
    }

    /** The deletion notice of [phone], wired as MainActivity wires it. */
    private fun notice(phone: AccountBed.Device, wiped: MutableList<String>) = DeletionNotice(
        phone.vault,
        phone.scope,
        { group -> AccountApi(AccountBed.url, AccountBed.http).tombstone(group) },
        {},
        { phone.hub.vaultChanged() },
        { emptyList() },
        { _, _, _, _ -> error("no lists here") },
        { wiped += phone.dir.path },
    )

    /**
     * The deleting phone waits for the other phone's acknowledgement; once the account is deleted the
     * other phone reads the tombstone, verifies it and wipes itself.
     */
    @Test
    fun deletedElsewhereWipesThisPhone() = runBlocking {
        val (first, phone, email) = twoPhones()
        val wiped = mutableListOf<String>()
        val deleter = deleter(first, wiped)
        val notice = notice(phone, wiped)
        assertEquals(NoticeCheck.KEPT, notice.check())
        deleter.sendCode(email)
        assertEquals(StartResult.Started, deleter.start(emptyList(), "password1", email, code(email)))
        assertTrue(deleter.run() is DeletionState.Waiting)
        phone.hub.pullVault()
        notice.barrierPass()
        phone.hub.pullVault()
        assertEquals(DeletionState.Done, deleter.drive())
        assertEquals(NoticeCheck.WIPED, notice.check())
        assertEquals(listOf(first.dir.path, phone.dir.path), wiped)
    }

    /**
     * A deletion started on a phone that was then unpaired is named on this one; "Not me" stops the
     * asking, the password takes it over (a wrong one does not) and this phone finishes it.
     */
    @Test
    fun takeOverADeletionStartedElsewhere() = runBlocking {
        val (first, phone, email) = twoPhones()
        val started = deleter(first, mutableListOf())
        started.sendCode(email)
        assertEquals(StartResult.Started, started.start(emptyList(), "password1", email, code(email)))
        val wiped = mutableListOf<String>()
        val deleter = deleter(phone, wiped)
        // The relay knows of the deletion before its record reaches this phone: nothing to ask.
        assertFalse(deleter.asksAboutElsewhere())
        first.hub.pullVault()
        phone.hub.pullVault()
        // Its phone is still paired: nothing to ask yet.
        assertEquals(null, deleter.startedElsewhere())
        phone.unpairer.start(first.vault.syncInfo()!!.deviceId)
        assertEquals("Phone", deleter.startedElsewhere())
        assertTrue(deleter.asksAboutElsewhere())
        deleter.notMe()
        assertFalse(deleter.asksAboutElsewhere())
        assertEquals(TakeOverResult.WrongPassword, deleter.takeOver("password9"))
        assertEquals(TakeOverResult.Done, deleter.takeOver("password1"))
        assertTrue(deleter.inProgress())
        assertEquals(DeletionState.Done, deleter.drive())
        assertEquals(listOf(phone.dir.path), wiped)
    }

    /**
     * A phone that started the deletion goes off while it waits for the other phone, between sending a vault
     * change and the pull that echoes it; the other phone unpairs it and finishes the deletion. Back on, the
     * relay refuses its vault for good and keeps the tombstone: it wipes itself.
     */
    @Test
    fun aDeletionFinishedElsewhereWhileOffEndsHere() = runBlocking {
        val (first, phone, email) = twoPhones()
        val started = deleter(first, mutableListOf())
        started.sendCode(email)
        assertEquals(StartResult.Started, started.start(emptyList(), "password1", email, code(email)))
        assertTrue(started.run() is DeletionState.Waiting)
        // Off between sending a vault change (its recovery devices retired) and the pull that echoes it.
        first.hub.stop()
        first.vault.retireRecoveryDevices(null)
        val frames = first.vault.takeOutbox()!!
        val relay = productionRelayFactory(first.vault)(first.vault.syncInfo())
        first.vault.confirmPushed(frames.ticket, frames.log.map { relay.postLog(it).toULong() })
        phone.hub.pullVault()
        phone.unpairer.start(first.vault.syncInfo()!!.deviceId)
        val other = deleter(phone, mutableListOf())
        assertEquals(TakeOverResult.Done, other.takeOver("password1"))
        assertEquals(DeletionState.Done, other.drive())
        // On again: its vault syncs first.
        first.hub.start()
        first.hub.pullVault()
        val wiped = mutableListOf<String>()
        assertEquals(DeletionState.Done, deleter(first, wiped).run())
        assertEquals(listOf(first.dir.path), wiped)
    }
}
