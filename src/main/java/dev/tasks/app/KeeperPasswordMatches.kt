package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper

/** The keeper may be absent; no keeper means no match. */
suspend fun keeperPasswordMatches(keeper: AccountKeeper?, password: String): Boolean =
    keeper?.passwordMatches(password) ?: false
