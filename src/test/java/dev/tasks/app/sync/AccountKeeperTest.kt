package dev.tasks.app.sync

import dev.tasks.app.sync.AccountBed.code
import dev.tasks.app.sync.AccountBed.device
import dev.tasks.app.sync.AccountBed.email
import dev.tasks.app.sync.AccountBed.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountKeeperTest {
    /** A2: a code from the outbox, then the account, its vault group, the recovery phrase and a Ready state. */
    @Test
    fun signUpMakesAReadyAccount() = runBlocking {
        val phone = device()
        val email = email()
        assertEquals(AccountState.None, phone.keeper.state.value)
        signUp(phone, email)
        assertEquals(AccountState.Ready(email), phone.keeper.state.value)
        assertNotNull(phone.vault.recovery())
        assertTrue(phone.vault.passCount() > 0)
        assertEquals(false, phone.keeper.signUpUnderWay())
    }
}
