package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.RotateResult
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.UnpairAccount
import kotlin.jvm.internal.Ref

/**
 * Tells whether a rotation is owed and resumes it, marking the vault changed
 * once the rotation is done.
 */
class AccountUnpairer(private val keeper: AccountKeeper, private val hub: Ref.ObjectRef<SyncHub>) :
    UnpairAccount {
    override suspend fun owe(): Boolean = keeper.oweRotation()

    override suspend fun swap(): RotateResult =
        keeper.resumeRotation().also {
            // Only Done marks the vault changed, and only then is the hub read. Any other result
            // is returned as is, so an unset hub throws only after a finished rotation.
            if (it == RotateResult.Done) {
                (hub.element ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized"))
                    .vaultChanged()
            }
        }
}
