/*
 * Changes the account password, then signals that the vault changed and bumps an observed counter,
 * returning the keeper's result unchanged.
 */
package dev.tasks.app

import androidx.compose.runtime.MutableIntState
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.ChangePasswordResult
import dev.tasks.app.sync.CurrentProof
import dev.tasks.app.sync.SyncHub

private class ChangePasswordLambda(
    private val keeper: AccountKeeper, private val hub: SyncHub, private val recoveryReads: MutableIntState,
) {
    suspend operator fun invoke(
        proof: CurrentProof, oldPassword: String, newPassword: String,
    ): ChangePasswordResult {
        val r = keeper.changePassword(proof, oldPassword, newPassword)
        // Runs whatever the result says; only an exception from changePassword skips both updates.
        hub.vaultChanged()
        recoveryReads.intValue++
        return r
    }
}
