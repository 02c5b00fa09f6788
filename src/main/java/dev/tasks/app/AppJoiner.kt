package dev.tasks.app

import android.content.Context
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.sync.AccountState
import dev.tasks.app.sync.InviteJoiner
import dev.tasks.app.sync.MailboxApi
import dev.tasks.app.sync.SignupCodes
import dev.tasks.app.sync.SyncRegistry
import dev.tasks.app.sync.accountBeingDeleted
import dev.tasks.app.sync.saveCarriedSignupCode
import okhttp3.OkHttpClient
import java.util.concurrent.CancellationException

/**
 * The process-wide [InviteJoiner], built lazily on first use and then reused.
 */
object AppJoiner {
    private var joiner: InviteJoiner? = null
    /**
     * One client is shared by every MailboxApi so they all reuse its connection pool.
     */
    private val http = OkHttpClient()
    /**
     * Synchronized so concurrent first calls build only one joiner; once it is built, the context
     * passed to later calls is not used.
     */
    @Synchronized fun get(context: Context): InviteJoiner =
        joiner ?: InviteJoiner(
            filesDir = ListsHolder.filesDir(context),
            api = { base -> MailboxApi(base, http) },
            adopt = { core ->
                // While the account is not yet Ready, note the joined list on it;
                // a failure there is ignored and the list is adopted regardless.
                val backing = AppAccount.current()
                if (backing != null && backing.state.value !is AccountState.Ready) {
                    try {
                        backing.noteJoinedDuringSignUp(core.listInfo().listId)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the calling coroutine still stops; only
                        // other failures are swallowed.
                        throw e
                    } catch (e: Exception) {
                    }
                }
                ListsHolder.adopt(core)
            },
            joined = { info ->
                // Record the list in the open vault and wake the sync hub.
                val backing = VaultHolder.opened()
                if (backing != null) {
                    backing.recordList(info)
                    // With no hub registered, the list is still recorded but nothing is woken.
                    SyncRegistry.hub?.vaultChanged()
                }
            },
            saveSignupCode = { id ->
                VaultHolder.opened()?.let { saveCarriedSignupCode(it as SignupCodes, id) }
            },
            saveSignupPass = { pass ->
                AppAccount.current()?.holdInvitePass(pass)
            },
            refused = { accountBeingDeleted(VaultHolder.opened()) },
        ).also { joiner = it }
}
