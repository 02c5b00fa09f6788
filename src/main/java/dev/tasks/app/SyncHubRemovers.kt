package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.RelayAuthority
import dev.tasks.app.sync.RelayRevoker
import dev.tasks.app.sync.Remover
import dev.tasks.app.sync.SyncHub
import kotlin.jvm.internal.Ref

/** Builds the Remover for a list: revoke at the relay, push the list, hand over what is owed. */
class SyncHubRemovers(
    private val revoker: RelayRevoker,
    private val hub: Ref.ObjectRef<SyncHub>,
    private val authority: RelayAuthority,
) {
    /**
     * The hub is read on each call, not when this is built, so it only has to be set before the
     * first notify. revoke always reports true once the relay revoke returns; a null push result counts as
     * false.
     */
    suspend operator fun invoke(list: OpenList): Remover =
        Remover(
            list,
            revoke = { slot -> revoker.revoke(list.sync, slot); true },
            // The hub is a lateinit capture; reading it before it is set throws.
            push = {
                (hub.element ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized"))
                    .pushNow(list.id) ?: false
            },
            ownerHandover = { authority.handoverOwed(list) },

        )
}
