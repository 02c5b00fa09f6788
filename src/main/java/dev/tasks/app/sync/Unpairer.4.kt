package dev.tasks.app.sync

import dev.tasks.app.data.VaultPort
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.RecoveryUploads

class Unpairer(
    private val vault: VaultPort,
    private val recoveryPass: suspend () -> Unit,
    private val account: UnpairAccount?,
    private val flush: suspend (String) -> Boolean,
    private val report: StateFlow<UnpairReport>,
) {
    companion object

    /** Flushes one list; any failure other than cancellation counts as not flushed. */
    private suspend fun safeFlush(listId: String): Boolean =
        try {
            flush(listId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }

    private inner class Pass {
        /** Cached answer of [recovering], read once per pass. */
        private var recoveringHere: Boolean? = null
        var recoveryRotated = false

        val unpaired = mutableListOf<String>()
        val marked = mutableListOf<String>()
        val left = mutableListOf<String>()
        val failures = mutableListOf<UnpairFailure>()
        val blocked = mutableListOf<UnpairBlocked>()
        val unreachable = mutableListOf<String>()
        val unmapped = mutableListOf<String>()
        val revoked = HashSet<String>()
        val owedRecovery = HashMap<String, Set<String>>()
        private val starts = HashMap<String, ULong>()

        fun report(): UnpairReport =
            UnpairReport(unpaired, marked, left, failures, blocked, unreachable, unmapped, recoveryRotated)

        suspend fun recovering(): Boolean {
            // Cached so the vault is asked only once per pass.
            recoveringHere?.let { return it }
            val here: Boolean = step("recovering") { vault.unpairRecovering() }
            recoveringHere = here
            return here
        }

        suspend fun recovery() {
            try {
                if (!vault.recoveryRotationDue()) return
                if (recovering()) return
                // With no account the rotation proceeds; with one, only when it still owes.
                if (account != null && !account.owe()) return
                val uploads: RecoveryUploads = vault.createRecovery()
            } catch (e: CancellationException) {
                throw e
            } catch (e: CoreException.VaultUnpairUnfinished) {
                // An unpair still in progress leaves the rotation for a later pass.
                return
            } catch (e: Exception) {
                // An empty list id marks a failure not tied to any list.
                failures += UnpairFailure("", "recovery", e.javaClass.simpleName)
                return
            }
            // Set once the recovery is created, before the keeper pass, so the report shows the
            // rotation even when the keeper or account step fails afterwards.
            recoveryRotated = true
            try {
                recoveryPass()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures += UnpairFailure("", "recovery:keeper", e.javaClass.simpleName)
                // A failed keeper pass leaves the account unswapped.
                return
            }
            swapAccount()
        }

        suspend fun swapAccount() {
            val acct = account ?: return
            val rotated = try {
                acct.swap()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures += UnpairFailure("", "account", e.javaClass.simpleName)
                return
            }
            // Refused does not throw, so it is recorded here as an account failure.
            if (rotated == RotateResult.Refused) failures += UnpairFailure("", "account", "Refused")
        }
    }
}
