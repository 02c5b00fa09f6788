package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.Inviter
import dev.tasks.app.sync.SyncHub
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient

/**
 * Inviter for a list. The hub is read from the ref only when the inviter asks
 * for it; an unset ref fails like an uninitialized lateinit property.
 */
suspend fun listInviter(
    list: OpenList,
    client: OkHttpClient,
    hub: Ref.ObjectRef<SyncHub>,
): Inviter =
    inviterFor(list, client) {
        // Evaluated each time the inviter asks, so a hub assigned after this call is still seen.
        hub.element ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized")
    }
