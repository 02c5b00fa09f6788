package dev.tasks.app.sync

import java.util.concurrent.CancellationException

class AccountDeleter(
    private val auth: suspend () -> AccountAuth?,
    private val relay: AccountRelay,
    private val listMyTaskListIds: suspend () -> List<String>,
    private val purgeLocalTasksFor: suspend (listIds: List<String>) -> Unit,
    private val clearAll: suspend () -> Unit,
) {
    /** Asks the relay to email a deletion code; false when there is no authorization or the request fails. */
    suspend fun sendCode(email: String): Boolean = try {
        val accountAuth = auth() ?: return false
        // Surrounding whitespace is trimmed before the address reaches the relay.
        relay.requestAccountCode(accountAuth, email.trim(), CodePurpose.DELETE)
        true
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates; otherwise the Exception catch below
        // would turn it into a false return.
        throw e
    } catch (e: Exception) {
        log("code", e)
        false
    }
}
