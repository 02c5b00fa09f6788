package dev.tasks.app

import dev.tasks.app.sync.Inviter
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.SyncPort
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient

/**
 * Inviter driven by a `SyncPort`. The hub is read from the ref only when the
 * inviter asks for it; an unset ref fails like an uninitialized lateinit property.
 */
suspend fun portInviter(
    port: SyncPort,
    client: OkHttpClient,
    hub: Ref.ObjectRef<SyncHub>,
): Inviter =
    vaultInviterFor(port, client) {
        // Evaluated each time the inviter asks, so a hub assigned after this call is still seen.
        hub.element ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized")
    }
