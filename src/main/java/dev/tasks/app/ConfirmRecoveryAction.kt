package dev.tasks.app

import androidx.compose.runtime.MutableIntState
import dev.tasks.app.data.VaultHolder

/** On Recover: confirm a recovery word on the opened vault; the read is counted either way. */
private class ConfirmRecoveryAction(private val recoveryReads: MutableIntState) {
    suspend operator fun invoke(index: UInt, word: String) {
        // The read counts even when no vault is open or confirmation throws.
        try { VaultHolder.opened()?.confirmRecovery(index, word) } finally { recoveryReads.intValue++ }
    }
}
