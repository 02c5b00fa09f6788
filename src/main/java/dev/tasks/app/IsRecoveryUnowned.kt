package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper

/** True unless there is a keeper and it owns the account's recovery. */
internal suspend fun isRecoveryUnowned(keeper: AccountKeeper?): Boolean =
    keeper == null || !keeper.ownsRecovery()
