/*
 * Passes the open list's id to the account as joined during sign-up, swallowing ordinary failures.
 */
package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.AccountKeeper
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Record that signing up joined this list. Fail-soft. */
private class NoteJoinedAction(private val account: AccountKeeper, private val list: OpenList) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Cancellation is rethrown so coroutine cancellation still propagates; any other exception
        // stops here.
        try { account.noteJoinedDuringSignUp(list.id) } catch (e: CancellationException) { throw e } catch (e: Exception) { /* ignored */ }
    }
}
