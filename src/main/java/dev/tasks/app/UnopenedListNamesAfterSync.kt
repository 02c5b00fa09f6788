package dev.tasks.app

import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.VaultPort
import dev.tasks.app.sync.AccountDeleter
import dev.tasks.app.sync.DeletionVault
import dev.tasks.app.sync.SyncHub
import kotlin.jvm.internal.Ref

/**
 * Syncs the vault through the hub, then pairs the ids and names of the vault
 * lists that are not removed and lets `AccountDeleter.unopenedListNames` pick
 * the names of those that are not open. `failedIds` come from
 * `ListsHolder.failed`; `openIds` are the ids of the open lists.
 *
 * The `hub` ref is assigned once before any call; an unset ref fails like an
 * uninitialized lateinit property.
 */
suspend fun unopenedListNamesAfterSync(
    hub: Ref.ObjectRef<SyncHub>,
    vault: DeletionVault,
): List<String> {
    (hub.element ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized"))
        .syncVaultNow()
    // A vault that is not also a VaultPort fails here with ClassCastException.
    val port = vault as VaultPort
    // Read only after the sync above, so removed flags and names come from the synced vault.
    val lists = port.vaultLists().filter { !it.removed }.map { it.listId to it.name }
    val failedIds = ListsHolder.failed.value.map { it.id }
    val openIds = ListsHolder.lists.value.map { it.id }.toHashSet()
    return AccountDeleter.unopenedListNames(failedIds, lists, openIds)
}
