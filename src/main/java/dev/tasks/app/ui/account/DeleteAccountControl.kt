package dev.tasks.app.ui.account

import dev.tasks.app.sync.DeletionState
import dev.tasks.app.sync.NextOwnerChoice
import dev.tasks.app.sync.StartResult
import dev.tasks.app.sync.TakeOverResult
import kotlinx.coroutines.flow.StateFlow
import uniffi.tasks_core.DeletionPick

/**
 * The delete-account actions the account screens reach the core through.
 */
public interface DeleteAccountControl {
    /** The current deletion state. */
    public val state: StateFlow<DeletionState>

    /** Whether a deletion is in progress. */
    public suspend fun inProgress(): Boolean

    /** The deletion started elsewhere, if any; `null` by default. */
    public suspend fun startedElsewhere(): String? = null

    /** The unopened entries; empty by default. */
    public suspend fun unopened(): List<String> = emptyList()

    /** Sends a code to [email]. */
    public suspend fun sendCode(email: String): Boolean

    /** Checks whether [password] is right. */
    public suspend fun passwordIsRight(password: String): Boolean

    /** The choices for the next owner. */
    public suspend fun choices(): List<NextOwnerChoice>

    /** Records the chosen [picks]. */
    public suspend fun pick(picks: List<DeletionPick>)

    /** Files the deletion; [code] is the typed code. */
    public suspend fun start(picks: List<DeletionPick>, password: String, email: String, code: String): StartResult

    /**
     * Unlike the other members, this does not suspend, so it can be called without a coroutine,
     * for example straight from a click handler. It has no default body, so every implementation
     * must provide it, and it returns nothing for the caller to check.
     */
    public fun keepGoing()

    /** Deletes the account anyway. */
    public suspend fun deleteAnyway()

    /** Takes over with [password]; [TakeOverResult.Gone] by default. */
    public suspend fun takeOver(password: String): TakeOverResult = TakeOverResult.Gone

    /** Reports that this is not me; does nothing by default. */
    public suspend fun notMe() {}

    /** The account's email address; empty by default. */
    public suspend fun email(): String = ""

    /** The lists that need a next owner, or null when [password] is wrong. */
    public suspend fun nextOwners(password: String): List<NextOwnerChoice>? =
        if (passwordIsRight(password)) choices() else null

    /**
     * Files the deletion with the [code] sent to [email]. Null once it runs; otherwise the
     * message to show. An expired code sends a new one.
     */
    public suspend fun confirmDelete(email: String, code: String, password: String, picks: List<DeletionPick>): String? =
        when (start(picks, password, email, code.filterNot { it.isWhitespace() })) {
            StartResult.Started -> {
                keepGoing()
                null
            }
            StartResult.WrongPassword -> "That password isn't right."
            StartResult.WrongCode -> "That code didn't work. Check it, or send a new one."
            StartResult.TooMany -> "Too many tries. Wait a minute and try again."
            StartResult.Offline -> "Couldn't reach the relay. Try again."
            StartResult.NeedNewCode -> {
                sendCode(email)
                "That code has expired. Send a new one."
            }
        }

    /** Takes over a deletion started on another device with [password]; true once it runs here. */
    public suspend fun finish(password: String): Boolean =
        if (takeOver(password) == TakeOverResult.Done) {
            keepGoing()
            true
        } else {
            false
        }
}
