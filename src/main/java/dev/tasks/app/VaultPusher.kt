package dev.tasks.app

import dev.tasks.app.sync.SyncHub
import kotlin.jvm.internal.Ref

/** Pushes the vault when no list id is given, else the given list. */
class VaultPusher(private val hub: Ref.ObjectRef<SyncHub>) {
    /**
     * A null result from either push counts as false. The hub must be set before the first call,
     * else this throws.
     */
    suspend operator fun invoke(listId: String?): Boolean =
        if (listId == null) (hub.element ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized")).pushVault() ?: false
        else (hub.element ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized")).pushNow(listId) ?: false
}
