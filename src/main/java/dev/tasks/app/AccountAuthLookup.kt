package dev.tasks.app

import dev.tasks.app.sync.AccountAuth
import dev.tasks.app.sync.AccountKeeper

/** The account's auth, or null when there is no [AccountKeeper]. */
class AccountAuthLookup(private val account: AccountKeeper?) {
    /**
     * The keeper is asked on every call; nothing is cached here.
     */
    suspend operator fun invoke(): AccountAuth? = account?.accountAuth()
}
