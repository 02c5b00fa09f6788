package dev.tasks.app.sync

class AccountDeleter(
    private val vault: DeletionVault,
    private val steps: DeletionSteps,
) {
    private var permanent = false

    private suspend fun finishAndWipe(): DeletionState {
        val finished = attempt("finish") {
            // Posting is skipped once the account is already deleted, so a retry never posts
            // twice.
            if (!vault.accountDeleted()) {
                vault.postDeleted()
            }
            steps.pullVault()
            // Unechoed log entries mean the deletion cannot be finished yet.
            if (vault.logUnechoed()) {
                if (steps.refused(null)) {
                    permanent = true
                }
                return@attempt false
            }
            val group = vault.syncInfo().groupId ?: return@attempt false
            finish(group, vault.finalLog())
        } ?: false
        if (!finished) {
            return failed()
        }
        // Wipe runs only after finishing succeeded.
        attempt<Unit>("wipe") { steps.wipe() } ?: return failed()
        return DeletionState.Done
    }

    // Names of other active, still-paired devices that have not acknowledged the deletion.
    private suspend fun missingAcks(): List<String> {
        val acked = vault.deletingAcks().toSet()
        val active = vault.activeDeviceIds().toSet()
        return vault.devices()
            .filter {
                !it.thisDevice && it.unpair == null &&
                    it.vaultDeviceId in active && it.vaultDeviceId !in acked
            }
            .map { device -> device.name.ifBlank { device.vaultDeviceId.take(6) } }
    }
}
