package dev.tasks.app.sync

import dev.tasks.app.sync.AccountBed.code
import dev.tasks.app.sync.AccountBed.device
import dev.tasks.app.sync.AccountBed.email
import dev.tasks.app.sync.AccountBed.signUp
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountKeeperTest {
    /** A code from the outbox, then the account, its vault group, the recovery phrase and a Ready state. */
    @Test
    fun signUpMakesAReadyAccount() = runBlocking {
        val phone = device()
        val email = email()
        assertEquals(AccountState.None, phone.keeper.state.value)
        signUp(phone, email)
        assertEquals(AccountState.Ready(email), phone.keeper.state.value)
        assertNotNull(phone.vault.recovery())
        assertTrue(phone.vault.passCount() > 0)
        assertFalse(phone.keeper.signUpUnderWay())
        // The email is taken now.
        val other = device()
        other.keeper.requestCode(email)
        val ticket = other.keeper.verifySignUpCode(email, code(email))!!
        assertEquals(SignUpResult.Exists, other.keeper.signUpWithTicket(email, ticket, null, "password1"))
    }

    /** New lists take the sign-up's passes; the keeper tops them up soon after, so the next list has one at hand. */
    @Test
    fun takenPassesAreToppedUp() = runBlocking {
        val phone = device()
        signUp(phone, email())
        val refills = phone.keeper.startRefills(this)
        repeat(phone.vault.passCount()) { assertNotNull(phone.vault.takePass()) }
        withTimeout(15_000) { while (phone.vault.passCount() < 4) delay(200) }
        refills.cancel()
    }

    /** Codes: a wrong one is WrongCode, too many wrong ones lock the code; a short password is refused first. */
    @Test
    fun wrongCodesAndShortPasswords() = runBlocking {
        val phone = device()
        val email = email()
        assertTrue(phone.keeper.requestCode(email))
        val right = code(email)
        val wrong = if (right == "000000") "111111" else "000000"
        assertEquals(TicketResult.WrongCode, phone.keeper.ticket(email, wrong))
        repeat(10) { phone.keeper.ticket(email, wrong) }
        assertEquals(TicketResult.TooMany, phone.keeper.ticket(email, right))
        assertEquals(SignUpResult.PasswordTooShort, phone.keeper.signUpWithTicket(email, "t", null, "short"))
    }

    /** The current address proves itself, the new one with a plain code; an address with an account is Taken. */
    @Test
    fun changeEmail() = runBlocking {
        val phone = device()
        val old = signUp(phone)
        val taken = signUp(device())
        val new = email()
        suspend fun current(): String {
            assertEquals(ChangeEmailResult.Done, phone.keeper.requestCurrentCode(old))
            return (phone.keeper.currentTicket(old, code(old)) as TicketResult.Ticket).ticket
        }
        suspend fun ticket(email: String): String {
            assertTrue(phone.keeper.requestCode(email))
            return (phone.keeper.ticket(email, code(email)) as TicketResult.Ticket).ticket
        }
        assertEquals(ChangeEmailResult.Taken, phone.keeper.changeEmail(taken, ticket(taken), current()))
        assertEquals(ChangeEmailResult.Done, phone.keeper.changeEmail(new, ticket(new), current()))
        assertEquals(AccountState.Ready(new), phone.keeper.state.value)
    }

    /** The current password gates the change; the new one opens the bundle, the old one no longer does. */
    @Test
    fun changePassword() = runBlocking {
        val phone = device()
        signUp(phone, password = "password1")
        assertEquals(
            ChangePasswordResult.WrongCurrent,
            phone.keeper.changePassword(CurrentProof.Password("password9"), "password2", null),
        )
        assertEquals(
            ChangePasswordResult.Done,
            phone.keeper.changePassword(CurrentProof.Password("password1"), "password2", null),
        )
        assertTrue(phone.keeper.passwordMatches("password2"))
        assertFalse(phone.keeper.passwordMatches("password1"))
        assertFalse(phone.keeper.securing.value)
    }

    /** A stale generation (another device moved the row on) is taken from the relay and the write goes through. */
    @Test
    fun staleGenerationIsCaughtUp() = runBlocking {
        val phone = device()
        signUp(phone)
        phone.keeper.changePassword(CurrentProof.Password("password1"), "password2", null)
        val row = phone.vault.account()!!.generation
        // This device's record falls behind the relay's row (an identical write at the row's own generation is fine).
        phone.vault.setAccount(phone.vault.account()!!.copy(generation = 0u))
        assertEquals(
            ChangePasswordResult.Done,
            phone.keeper.changePassword(CurrentProof.Password("password2"), "password3", null),
        )
        assertEquals(row + 1u, phone.vault.account()!!.generation)
    }

    /** The words shown again are confirmed on this device. */
    @Test
    fun confirmWords() = runBlocking {
        val phone = device()
        signUp(phone)
        val view = phone.vault.recovery()!!
        assertEquals(12, view.words.size)
        phone.keeper.confirmWords(view.generation, view.vaultId)
        assertTrue(phone.vault.recovery()!!.confirmedHere)
        assertTrue(phone.vault.account()!!.wordsConfirmed)
    }

    /** An install from before accounts needs a migration; the migration makes the account and keeps going. */
    @Test
    fun migrateAnOldInstall() = runBlocking {
        val phone = device(preAccount = true)
        phone.keeper.load()
        assertEquals(AccountState.NeedsMigration, phone.keeper.state.value)
        val email = email()
        assertTrue(phone.keeper.requestCode(email))
        val ticket = (phone.keeper.ticket(email, code(email)) as TicketResult.Ticket).ticket
        assertEquals(SignUpResult.Done, phone.keeper.migrateWithTicket(email, ticket, null, "password1"))
        assertEquals(AccountState.Ready(email), phone.keeper.state.value)
        assertFalse(phone.keeper.otherPhoneMigrating())
        // The lists waiting for groups get their passes once.
        val before = phone.vault.passCount()
        assertEquals(6 - before, phone.keeper.refillAfterMigration(6))
        assertEquals(6, phone.vault.passCount())
        assertEquals(0, phone.keeper.refillAfterMigration(6))
    }
}
