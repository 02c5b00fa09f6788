package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import kotlinx.coroutines.sync.withLock

/** Cache of [Inviter] per sync port — identity map on `list.sync`, so each
 *  list keeps one Inviter. */
class Inviters(
    private val make: suspend (OpenList) -> Inviter,
    private val makeVault: suspend (SyncPort) -> Inviter = { error("no vault inviter") },
) {

    // Keyed by reference, not equals(): equal but distinct ports get separate Inviters. Lists and
    // vaults share this map.
    private val byPort = java.util.IdentityHashMap<SyncPort, Inviter>()
    private val lock = kotlinx.coroutines.sync.Mutex()

    // make runs under the lock, so concurrent callers never build two Inviters for one port,
    // though a slow make blocks every lookup. If make throws, nothing is cached and the next call
    // retries.
    suspend fun forList(list: OpenList): Inviter = lock.withLock {
        byPort[list.sync] ?: make(list).also { byPort[list.sync] = it }
    }

    suspend fun forVault(vault: SyncPort): Inviter = lock.withLock {
        byPort[vault] ?: makeVault(vault).also { byPort[vault] = it }
    }

    /** One vault pairing pass; no-op unless the vault is a [DevicePairingPort],
     *  configured, and has open invites. Failures are logged, cancellation
     *  propagates. */
    suspend fun passVault(vault: SyncPort) {
        try {
            val dp = vault as? DevicePairingPort ?: return
            if (!vault.syncInfo().configured) return
            if (dp.openInvites().isEmpty()) return
            forVault(vault).pass()
        } catch (e: kotlinx.coroutines.CancellationException) {
            // CancellationException is an Exception, so it is rethrown before the generic catch
            // can swallow it.
            throw e
        } catch (e: Exception) {
            java.util.logging.Logger.getLogger("Inviters")
                .log(java.util.logging.Level.INFO, "pairing pass failed: ${e.javaClass.simpleName}")
        }
    }

    /** One pass over every configured list with open invites; a failing list
     *  is logged and the remaining lists still run. */
    suspend fun passAll(lists: List<OpenList>) {
        for (ol in lists) {
            // Non-InvitePort syncs are skipped silently.
            val ip = ol.sync as? InvitePort ?: continue
            try {
                if (!ol.sync.syncInfo().configured) continue
                if (ip.openInvites().isEmpty()) continue
                val inviter = forList(ol)
                inviter.pass()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                java.util.logging.Logger.getLogger("Inviters")
                    .log(java.util.logging.Level.INFO, "invite pass failed: ${e.javaClass.simpleName}")
            }
        }
    }
}
