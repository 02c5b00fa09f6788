package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.AccountState
import dev.tasks.app.sync.DeletionNotice

/**
 * Whether the account may sync: signed in, no sign-up under way, and account creation not
 * stopped by a deletion notice.
 */
internal suspend fun canStartAccountSync(
    account: AccountKeeper?,
    notice: DeletionNotice?,
): Boolean {
    // A null keeper, or one not yet Ready, blocks sync.
    if (account == null || account.state.value !is AccountState.Ready) return false
    if (account.signUpUnderWay()) return false
    // A null notice counts as not stopped; only an explicit true blocks.
    return notice?.creationStopped() != true
}
