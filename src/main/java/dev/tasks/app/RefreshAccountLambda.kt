package dev.tasks.app

import androidx.compose.runtime.MutableState

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.AccountState

import java.util.concurrent.CancellationException

/**
 * Settings "refresh state". A failed refresh falls back to the saved state;
 * the held invite is only looked up while no invite link is pending, so a
 * pending link is never replaced.
 */
internal class RefreshAccountLambda(
    private val account: AccountKeeper?,
    private val activity: MainActivity,
    private val accountScreen: MutableState<String?>,
    private val accountRead: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Without a keeper nothing runs, and accountRead is never set.
        val keeper = account ?: return
        // Cancellation is rethrown so it isn't mistaken for a failed refresh.
        val state = try { keeper.refresh() } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { keeper.state.value }
        // An unbound sign-up opens the sign-up screen, also after a failed refresh.
        if (state is AccountState.SigningUp && !state.bound) {
            MainActivity.setAccountScreen(accountScreen, "sign-up")
        }
        // Look up a held invite unless the account is ready or a link is already pending.
        if (state !is AccountState.Ready && activity.inviteLink.value == null) {
            // A failed lookup stores null, so a later refresh can try again.
            activity.inviteLink.value = try { keeper.heldInvite() } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) { null }
        }
        // Set last, once the screen and invite have been decided.
        MainActivity.setAccountRead(accountRead, true)
    }
}
