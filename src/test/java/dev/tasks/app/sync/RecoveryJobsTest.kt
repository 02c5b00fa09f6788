package dev.tasks.app.sync

import dev.tasks.app.sync.AccountBed.code
import dev.tasks.app.sync.AccountBed.device
import dev.tasks.app.sync.AccountBed.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecoveryJobsTest {
    /** A3: a new phone signs in with email, code and password and joins the first phone's vault. */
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
    }

    /** A4: the 12 words bring a new phone back in and set a new password; wrong words are told apart. */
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
}
