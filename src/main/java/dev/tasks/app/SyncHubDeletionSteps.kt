/*
 * Implements the phone's deletion steps by forwarding each one to the SyncHub, RelayAuthority or
 * Removers it was given. The hub is fetched anew through the supplied function on each call that
 * needs it, and lists must be OpenDeletionList instances to reach the OpenList steps.
 */
package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.PhoneWipe
import dev.tasks.app.sync.AccountDeleter
import dev.tasks.app.sync.DeletionList
import dev.tasks.app.sync.DeletionSteps
import dev.tasks.app.sync.OpenDeletionList
import dev.tasks.app.sync.RelayAuthority
import dev.tasks.app.sync.RemoverReport
import dev.tasks.app.sync.Removers
import dev.tasks.app.sync.SyncHub

/** Adapts the live [SyncHub] to the [DeletionSteps] of a phone. */
class SyncHubDeletionSteps(
    private val hub: () -> SyncHub,
    private val authority: RelayAuthority,
    private val removers: Removers,
    private val activity: MainActivity,
) : DeletionSteps {

    /**
     * Throws ClassCastException for any other DeletionList implementation.
     */
    private fun DeletionList.open(): OpenList = (this as OpenDeletionList).open

    override suspend fun push(list: DeletionList): Boolean {
        // A null result from pushNow counts as a failed push.
        return hub().pushNow(list.id) ?: false
    }

    override suspend fun pullVault(): Boolean = hub().pullVault()

    override suspend fun sendOwner(list: DeletionList) {
        authority.pass(list.id)
    }

    override suspend fun ownerAtRelay(
        list: DeletionList,
        memberId: String,
    ): Boolean = authority.ownerConfirmed(list.open(), memberId)

    override suspend fun revoke(list: DeletionList): RemoverReport {
        val remover = removers.forList(list.open())
        // retryRefused runs before pass, whose result is the returned report.
        remover.retryRefused()
        return remover.pass()
    }

    override suspend fun wipe() {
        // Passes the application context and a callback that stops the current hub.
        PhoneWipe.wipe(activity.applicationContext) { hub().stop() }
    }

    /** Whether the last sync failure recorded for this list is a permanent one. */
    override suspend fun refused(list: DeletionList?): Boolean =
        hub().lastFailure(list?.id)?.let { AccountDeleter.isPermanent(it) } == true
}
