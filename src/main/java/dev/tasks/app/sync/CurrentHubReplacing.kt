package dev.tasks.app.sync

/**
 * Runs [join] under the current hub's vault-replacement guard, or directly when no hub exists.
 */
internal object CurrentHubReplacing : VaultReplacing {
    /**
     * With no hub, join runs directly and without any guard.
     */
    override suspend fun <T> replacingVault(join: suspend () -> T) =
        SyncRegistry.hub.let { hub -> if (hub != null) hub.replacingVault(join) else join() }
}
