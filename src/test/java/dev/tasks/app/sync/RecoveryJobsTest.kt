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
class RecoveryJobsTest {
    /** A new phone signs in with email, code and password and joins the first phone's vault. */
    @Test
    fun signInOnANewPhone() = runBlocking {
        val first = device()
        val email = signUp(first, password = "password1")
        val phone = device()
        assertTrue(phone.keeper.requestCode(email))
        val ticket = (phone.keeper.ticket(email, code(email)) as TicketResult.Ticket).ticket
        assertEquals(SignInResult.Unlock, phone.keeper.signInWithTicket(email, ticket, "password2"))
        assertEquals(SignInResult.Done, phone.keeper.signInWithTicket(email, ticket, "password1"))
        assertEquals(AccountState.Ready(email), phone.keeper.state.value)
        assertEquals(first.vault.syncInfo()!!.listId, phone.vault.syncInfo()!!.listId)
        // Paired with the first phone now, it cannot sign in to another account.
        val other = signUp(device(), password = "password1")
        phone.keeper.requestCode(other)
        val otherTicket = (phone.keeper.ticket(other, code(other)) as TicketResult.Ticket).ticket
        assertEquals(SignInResult.PairedElsewhere, phone.keeper.signInWithTicket(other, otherTicket, "password1"))
        assertEquals(AccountState.Ready(email), phone.keeper.state.value)
    }

    /** The 12 words bring a new phone back in and set a new password; wrong words are told apart. */
    @Test
    fun recoverWithWords() = runBlocking {
        val first = device()
        val email = signUp(first)
        val words = first.vault.recovery()!!.words
        val phone = device()
        assertEquals(SignInResult.WrongLength, phone.keeper.checkWords(words.drop(1).joinToString(" ")))
        assertEquals(SignInResult.UnknownWord(3, "zzzz"), phone.keeper.checkWords(words.toMutableList().also { it[2] = "zzzz" }.joinToString(" ")))
        assertEquals(null, phone.keeper.checkWords(words.joinToString(" ")))
        assertEquals(SignInResult.Done, phone.keeper.recoverWithWords(words.joinToString(" "), "password7"))
        assertEquals(AccountState.Ready(email), phone.keeper.state.value)
        assertTrue(phone.keeper.passwordMatches("password7"))
    }

    /**
     * After the words the other phone is listed; unpairing it rotates the phrase and points the
     * relay's row at the new one, an emailed code secures the credentials, and the new phrase is to be written down.
     */
    @Test
    fun unpairTheOtherPhoneAfterWords() = runBlocking {
        val first = device()
        val email = signUp(first)
        val phone = device()
        val old = first.vault.recovery()!!
        assertEquals(SignInResult.Done, phone.keeper.recoverWithWords(old.words.joinToString(" "), "password7"))
        val others = phone.recoverer.otherDevices()
        assertEquals(listOf(first.vault.syncInfo()!!.deviceId), others.map { it.id })
        val unpaired = phone.unpairer.start(others[0].id)
        assertTrue(phone.unpairer.report.value.toString(), unpaired)
        // The unpaired phone learns it at its next sync ("This device was unpaired from your other devices.").
        first.hub.pullVault()
        assertTrue(first.vault.removed())
        val fresh = phone.vault.recovery()!!
        assertEquals(old.generation + 1u, fresh.generation)
        assertTrue(fresh.createdByMe && !fresh.confirmedHere)
        assertTrue(phone.keeper.rotationSettled())
        // "Your password still works."
        assertTrue(phone.keeper.passwordMatches("password7"))
        assertEquals(ChangeEmailResult.Done, phone.keeper.requestCredentialsCode(email))
        val ticket = (phone.keeper.credentialsTicket(email, code(email)) as TicketResult.Ticket).ticket
        assertEquals(SecureResult.Done, phone.keeper.finishSecuring(ticket))
        assertFalse(phone.keeper.securing.value)
        phone.keeper.confirmWords(fresh.generation, fresh.vaultId)
        assertTrue(phone.vault.recovery()!!.confirmedHere)
        // The old words open nothing now; the new ones bring a third phone in.
        val third = device()
        assertEquals(SignInResult.Unlock, third.keeper.recoverWithWords(old.words.joinToString(" "), "password8"))
        assertEquals(SignInResult.Done, third.keeper.recoverWithWords(fresh.words.joinToString(" "), "password8"))
    }

    /** After an unpair the new words bring back the vault as the unpaired phone left it, from its snapshot too. */
    @Test
    fun newWordsAfterTheSnapshotsPhoneIsUnpaired() = runBlocking {
        val first = device()
        signUp(first)
        // Enough changes that the first phone leaves a snapshot of the vault on the relay.
        repeat(100) { first.vault.setOpenOn("last"); first.hub.pushVault() }
        val phone = device()
        assertEquals(SignInResult.Done, phone.keeper.recoverWithWords(first.vault.recovery()!!.words.joinToString(" "), "password7"))
        assertTrue(phone.unpairer.start(first.vault.syncInfo()!!.deviceId))
        val third = device()
        assertEquals(SignInResult.Done, third.keeper.recoverWithWords(phone.vault.recovery()!!.words.joinToString(" "), "password8"))
        assertEquals("last", third.vault.openOn())
    }

    /** After an unpair only the phone that unpaired makes a new phrase, though the other phone's pass finished it. */
    @Test
    fun onlyTheUnpairingPhoneMakesANewPhrase() = runBlocking {
        val (first, phone, third) = threePhones()
        // The phone's pass goes on with the unpair as soon as the first phone has pushed its start.
        var meanwhile: UnpairReport? = null
        first.afterFlush = {
            if (meanwhile == null) {
                phone.hub.pullVault()
                meanwhile = phone.unpairer.continueAll()
            }
        }
        // Which of the two passes reports the unpair done depends on timing; the phone's goes on with it.
        first.unpairer.start(third.vault.syncInfo()!!.deviceId)
        assertEquals(listOf(third.vault.syncInfo()!!.deviceId), meanwhile!!.unpaired)
        assertFalse(meanwhile!!.recoveryRotated)
        phone.hub.pullVault()
        assertEquals(first.vault.recovery()!!.words, phone.vault.recovery()!!.words)
    }

    /** Both open phones change the key when the third is unpaired; they end on one key and go on syncing. */
    @Test
    fun bothOpenPhonesSyncAfterAnUnpair() = runBlocking {
        val (first, phone, third) = threePhones()
        val gone = third.vault.syncInfo()!!.deviceId
        // The first phone goes offline once the relay has the unpair; meanwhile the phone's pass finishes it, and
        // the first phone changes the key as well before it is back.
        first.afterFlush = {
            if (first.vault.unpairStatus(gone).unpairedOnRelay && phone.vault.unpairStatus(gone).epochOnRelay == 1UL) {
                first.hub.stop()
                phone.hub.pullVault()
                phone.unpairer.continueAll()
            }
        }
        first.unpairer.start(gone)
        first.hub.start()
        first.unpairer.continueAll()
        first.vault.setOpenOn("first")
        first.hub.pullVault()
        phone.hub.pullVault()
        assertEquals("first", phone.vault.openOn())
        phone.vault.setOpenOn("phone")
        phone.hub.pullVault()
        first.hub.pullVault()
        assertEquals("phone", first.vault.openOn())
    }

    /** What a phone wrote before its unpair reached the relay still counts, on the phone that unpaired it too. */
    @Test
    fun changesMadeBeforeTheUnpairStay() = runBlocking {
        val (first, phone, third) = threePhones()
        // The first phone takes the third off while offline (the unpair's own step); the third changes something
        // before the relay hears of it.
        first.hub.stop()
        first.vault.unpairDevice(third.vault.syncInfo()!!.deviceId)
        third.vault.setOpenOn("third")
        third.hub.pullVault()
        first.hub.start()
        first.hub.pullVault()
        phone.hub.pullVault()
        assertEquals("third", phone.vault.openOn())
        assertEquals("third", first.vault.openOn())
    }

    /** A signed-up phone and two more that came in with its words. */
    private suspend fun threePhones(): Triple<AccountBed.Device, AccountBed.Device, AccountBed.Device> {
        val first = device()
        signUp(first)
        val words = first.vault.recovery()!!.words.joinToString(" ")
        val phone = device()
        assertEquals(SignInResult.Done, phone.keeper.recoverWithWords(words, "password7"))
        val third = device()
        assertEquals(SignInResult.Done, third.keeper.recoverWithWords(words, "password8"))
        return Triple(first, phone, third)
    }
}
