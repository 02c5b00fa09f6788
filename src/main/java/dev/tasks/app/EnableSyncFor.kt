package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.sync.GroupSetups
import dev.tasks.app.sync.SetupPort
import dev.tasks.app.sync.SyncConfig
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.SyncSetup
import dev.tasks.app.sync.vaultGroupPasses

import kotlin.jvm.internal.Ref

import okhttp3.OkHttpClient

/**
 * Turn sync on for [list]. A list whose port cannot be set up comes back false, as does one
 * whose turn-on failed.
 */
internal suspend fun enableSyncFor(
    list: OpenList,
    http: OkHttpClient,
    hub: Ref.ObjectRef<SyncHub?>,
): Boolean {
    // Returns false before any setup is built when the port cannot be set up.
    val port = list.sync as? SetupPort ?: return false
    val setup = GroupSetups.forPort(port) {
        SyncSetup(
            port,
            { SyncConfig.relayUrl },
            http,
            // Resolves the vault per call.
            vaultGroupPasses { VaultHolder.opened() },
            true,
        )
    }
    // tookPass is checked whether or not turnOn succeeded, so a failed turn-on can still notify
    // the hub. The hub must be set by then or this throws.
    return setup.turnOn().also { on ->
        // Only a list that turned on marks its setup as done.
        if (on) GroupSetups.done(port)
        // A pass was taken, so let the hub know the vault changed.
        if (setup.tookPass) {
            (hub.element
                ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized"))
                .vaultChanged()
        }
    }
}
