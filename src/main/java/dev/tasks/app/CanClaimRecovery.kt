package dev.tasks.app

import dev.tasks.app.data.VaultPort
import dev.tasks.app.sync.AccountKeeper
import uniffi.tasks_core.RecoveryView

/** False while the keeper's rotation is unsettled, or when the existing recovery
 *  was not created by this device. */
internal suspend fun canClaimRecovery(keeper: AccountKeeper?, port: VaultPort): Boolean {
    // A missing keeper skips the rotation check.
    if (keeper != null && !keeper.rotationSettled()) return false
    val recovery: RecoveryView? = port.recovery()
    // No existing recovery also allows a claim.
    return recovery == null || recovery.createdByMe
}
