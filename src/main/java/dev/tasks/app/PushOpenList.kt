package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.SyncHub
import kotlin.jvm.internal.Ref

/** Pushes the open list's group when a list is open, otherwise the vault; no answer counts as false. */
internal suspend fun pushOpenList(list: OpenList?, hubRef: Ref.ObjectRef<SyncHub>): Boolean {
    val hub = hubRef.element
    // A null answer from either push is reported as a failed push.
    return (if (list == null) hub.pushVault() else hub.pushNow(list.id)) ?: false
}
