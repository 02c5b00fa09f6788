package dev.tasks.app

import android.graphics.Color
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.sync.AccountDeleter
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.AccountState
import dev.tasks.app.sync.InviteJoiner
import dev.tasks.app.sync.Permission
import dev.tasks.app.sync.UnpairReport
import dev.tasks.app.ui.account.DeleteAccountControl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import uniffi.tasks_core.DeletionPick
import uniffi.tasks_core.HostStep

private const val ACCOUNT_WORDS = "words"
private const val ACCOUNT_SIGN_IN = "sign-in"
private const val ACCOUNT_SIGN_UP = "sign-up"
private const val ACCOUNT_WELCOME = "welcome"

private const val RECOVERY_REREAD_MS = 3_000L

private const val PAIR_LINK_KEY = "dev.tasks.app.pairLink"

private const val NOTICE_RECHECK_MS = 60_000L

private const val INVITE_LINK_KEY = "dev.tasks.app.inviteLink"

private const val SECURE_ACCOUNT = "\u0000account"

private val noSecuring = MutableStateFlow(false)

private val noAccount: StateFlow<AccountState> = MutableStateFlow(AccountState.None)

private val noReport: StateFlow<UnpairReport> = MutableStateFlow(UnpairReport())

private val noUnreachable: StateFlow<Boolean> = MutableStateFlow(false)

private val pairHttp = OkHttpClient()

private val noPrompt: StateFlow<Boolean> = MutableStateFlow(false)

private val noSteps: StateFlow<Map<String, HostStep>> = MutableStateFlow(emptyMap())

private val noticedPairings = HashSet<String>()

/**
 * 0xE6 is 230 of 255, about 90% opaque, against 0x80, about 50%, for the dark scrim.
 */
private val LightScrim = Color.argb(0xE6, 0xFF, 0xFF, 0xFF)

private val DarkScrim = Color.argb(0x80, 0x1B, 0x1B, 0x1B)

private fun deleteControl(
    deleter: AccountDeleter,
    scope: kotlinx.coroutines.CoroutineScope,
    emailOf: () -> String?,
) = object : DeleteAccountControl {
    override val state = deleter.state

    override suspend fun inProgress() = deleter.inProgress()

    override suspend fun choices() = deleter.choices()

    override suspend fun passwordIsRight(password: String) = deleter.passwordIsRight(password)

    override suspend fun email() = emailOf()

    override suspend fun sendCode(email: String) = deleter.sendCode(email)

    override suspend fun start(
        picks: List<DeletionPick>,
        password: String,
        email: String?,
        code: String?,
    ) = deleter.start(picks, password, email, code)

    override suspend fun startedElsewhere() = deleter.startedElsewhere()

    override suspend fun takeOver(password: String?) = deleter.takeOver(password)

    override suspend fun notMe() = deleter.notMe()

    override suspend fun pick(picks: List<DeletionPick>) = deleter.pick(picks)

    override suspend fun deleteAnyway() = deleter.deleteAnyway()

    override suspend fun unopened() = deleter.unopened()

    // keepGoing is not suspend, so the work runs in the given scope rather than the caller's.
    override fun keepGoing() = deleter.keepGoing(scope)
}

/** How many groups still say nobody has set them up. Groups whose sync info fails to load are not counted. */
private suspend fun waitingForGroups(): Int {
    var n = 0
    for (list in ListsHolder.lists.value) {
        // Deleted groups never count, even if they were never set up.
        if (list.deleted) continue
        try {
            // A group whose sync info throws is treated as set up, so the count can only err low.
            if (!list.sync.syncInfo().configured) n++
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine stops here instead of being counted as a failed
            // load and skipped.
            throw e
        } catch (ignored: Exception) {
        }
    }
    return n
}

/** The permission used to sign up: a held or pending invite pass first, else a signup code from the open vault. */
private suspend fun signupPermission(account: AccountKeeper, joiner: InviteJoiner): Permission? {
    val held =
        try {
            account.heldInvitePass()
        } catch (e: CancellationException) {
            // Cancellation must escape; any other failure reading the held pass just falls through
            // to the pending pass.
            throw e
        } catch (ignored: Exception) {
            null
        }
    // A held pass wins over the joiner's pending one; a signup code is tried only when neither
    // exists.
    val pass = held ?: joiner.signupPass.value
    if (pass != null) return Permission.Pass(pass)
    val code =
        try {
            // No open vault gives null, the same as having no code.
            VaultHolder.opened()?.signupCode()
        } catch (e: CancellationException) {
            throw e
        } catch (ignored: Exception) {
            null
        }
    // Null means nothing permits sign-up.
    return if (code != null) Permission.Code(code) else null
}
