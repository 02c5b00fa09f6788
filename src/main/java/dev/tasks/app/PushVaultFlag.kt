package dev.tasks.app

import dev.tasks.app.sync.SyncHub
import kotlin.jvm.internal.Ref

/** Pushes the vault through the hub; false when the hub reports no result. */
suspend fun pushVaultFlag(hubRef: Ref.ObjectRef<SyncHub>): Boolean =
    (hubRef.element ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized"))
        .pushVault() ?: false
