/*
 * Passes a CurrentProof to the keeper and returns its Boolean answer as is, catching nothing.
 */
package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.CurrentProof

/** Email-change lambda: drives [AccountKeeper]. */
internal class CurrentMatchesRef(private val receiver: AccountKeeper) {
    suspend operator fun invoke(proof: CurrentProof): Boolean = receiver.currentMatches(proof)
}
