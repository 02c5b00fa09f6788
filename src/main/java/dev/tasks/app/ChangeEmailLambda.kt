package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.ChangeEmailResult
import dev.tasks.app.sync.SyncHub

/**
 * Applies an email change. On Done the vault has changed, so [SyncHub.vaultChanged]
 * is told; any other result leaves it alone.
 */
internal class ChangeEmailLambda(
    private val keeper: AccountKeeper,
    private val hub: SyncHub,
) {
    suspend operator fun invoke(
        currentProof: String,
        recoveryKeyText: String,
        newEmail: String,
    ): ChangeEmailResult {
        // An exception from changeEmail propagates, so the hub is never told.
        val result = keeper.changeEmail(currentProof, recoveryKeyText, newEmail)
        // The hub is told before returning, so callers see Done afterwards.
        if (result == ChangeEmailResult.Done) hub.vaultChanged()
        return result
    }
}
