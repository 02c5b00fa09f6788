package dev.tasks.app

import dev.tasks.app.sync.DeletionNotice
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.SyncStatus

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.combine

internal suspend fun collectVaultStatus(
    hub: Ref.ObjectRef<SyncHub?>,
    notice: DeletionNotice,
) {
    // Throws if the hub is not set before collection starts.
    val syncHub = hub.element
        ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized")
    // Suspends while the flow runs; each Online status marks the notice reachable, and so does a
    // check that flags it while the vault is still Online.
    syncHub.vaultStatus.combine(notice.unreachable) { status, _ -> status }.collect { status ->
        if (status is SyncStatus.Online) notice.reachable()
    }
}
