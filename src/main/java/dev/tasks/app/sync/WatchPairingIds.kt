package dev.tasks.app.sync

import kotlin.jvm.internal.Ref

/**
 * Stores the vault's current pairing ids in [ids].
 */
private suspend fun SyncHub.watchPairingIds(ids: Ref.ObjectRef<Set<String>>) {
    // Replaces the whole set rather than merging into earlier contents.
    ids.element = vaultPairingIds()
}
