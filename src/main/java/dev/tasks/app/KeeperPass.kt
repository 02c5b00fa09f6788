package dev.tasks.app

import dev.tasks.app.sync.RecoveryKeeper

/** Runs the recovery keeper's pass, if there is a keeper. */
class KeeperPass(private val keeper: RecoveryKeeper?) {
    suspend operator fun invoke() {
        // With no keeper this does nothing; the pass always runs with vaultPulled = false.
        keeper?.pass(vaultPulled = false)
    }
}
