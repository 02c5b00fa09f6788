package dev.tasks.app.sync

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.Deletion
import uniffi.tasks_core.DeletionPick

class AccountDeleter(
    private val vault: DeletionVault,
    private val relay: AccountRelay,
    private val auth: suspend () -> AccountAuth?,
) {
    /**
     * Calls run one at a time, so two starts never fetch tickets or write the deletion at once.
     */
    private val lock = Mutex()

    // The ticket belongs to the trimmed e-mail and the whitespace-free code it was issued for.
    private var heldTicket: Pair<Pair<String, String>, String>? = null

    /**
     * The password is checked before the ticket is asked for. The ticket is then used to have the relay mark the account as deleting, and the deletion is stored.
     */
    suspend fun start(
        picks: List<DeletionPick>,
        password: String,
        email: String,
        code: String,
    ): StartResult =
        lock.withLock {
            // A wrong password returns before any relay call, so no ticket is spent.
            if (!checked(password)) return@withLock StartResult.WrongPassword
            val account = auth() ?: return@withLock StartResult.Offline
            val credentials = email.trim() to code.filterNot(Char::isWhitespace)
            // A ticket from an earlier call is reused only for the same trimmed e-mail and
            // whitespace-free code. A failed markDeleting leaves it held, so a retry does not ask
            // the relay for another.
            val ticket =
                heldTicket
                    ?.takeIf { it.first == credentials }
                    ?.second
                    ?: try {
                        relay.accountTicket(credentials.first, credentials.second, CodePurpose.DELETE)
                            ?: return@withLock StartResult.WrongCode
                    } catch (e: Exception) {
                        // Cancellation is rethrown so a cancelled coroutine is not reported as
                        // Offline.
                        if (e is CancellationException) throw e
                        log("ticket", e)
                        return@withLock if (
                            e is RelayException &&
                            e.code == 429
                        ) {
                            // A relay answer of 429 (too many requests) maps to TooMany. Every
                            // other failure maps to Offline.
                            StartResult.TooMany
                        } else {
                            StartResult.Offline
                        }
                    }.also { heldTicket = credentials to it }

            val marked =
                try {
                    relay.markDeleting(account, ticket)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    log("deleting", e)
                    return@withLock StartResult.Offline
                }
            // The ticket is spent once the relay has answered, whether or not it marked the account.
            heldTicket = null
            if (!marked) return@withLock StartResult.NeedNewCode

            // A stored deletion that mine() rejects is started over; otherwise its picks are merged and this device is moved to the end of the done list.
            val previous = vault.deletion()?.takeIf { mine(it) }
            val device = by(vault.syncInfo().deviceId)
            vault.setDeletion(
                Deletion(
                    picks = merged(previous?.picks.orEmpty(), picks),
                    done = (previous?.done.orEmpty() - device) + device,
                ),
            )
            StartResult.Started
        }

}
