package dev.tasks.app

import dev.tasks.app.sync.SyncHub
import kotlin.jvm.internal.Ref

/** Waits until the hub has no group creation running. */
internal suspend fun awaitNoGroupCreation(hubRef: Ref.ObjectRef<SyncHub>) {
    // The hub is read once, so a replacement during the wait is ignored.
    val hub = hubRef.element
    hub.awaitNoGroupCreation()
}
