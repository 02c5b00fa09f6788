package dev.tasks.app

import androidx.compose.runtime.MutableIntState
import dev.tasks.app.sync.AccountKeeper

/** Confirms a recovery word through the account; the read is counted whether or not it succeeds. */
private class ConfirmWordsAction(
    private val account: AccountKeeper,
    private val recoveryReads: MutableIntState,
) {
    suspend operator fun invoke(index: UInt, word: String) {
        // The counter rises in finally, so a failed confirmation still counts as a read.
        try { account.confirmWords(index, word) } finally { recoveryReads.intValue++ }
    }
}
