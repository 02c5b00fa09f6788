package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.InviteJoiner
import dev.tasks.app.sync.Permission

/** At sign-up: looks up the permission for this account and invite joiner. */
private class SignupPermissionAction(
    private val account: AccountKeeper,
    private val joiner: InviteJoiner,
) {
    /**
     * A null permission comes straight from the account; callers must handle its absence.
     */
    suspend operator fun invoke(): Permission? = signupPermission(account, joiner)
}
