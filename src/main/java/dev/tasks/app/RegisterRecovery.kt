package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultPort
import dev.tasks.app.sync.SyncPort
import dev.tasks.app.sync.recoveryRegistration
import okhttp3.OkHttpClient
import uniffi.tasks_core.RecoveryRegistration

/**
 * Submits a recovery registration through the list's sync seat, or through the
 * vault's own `SyncPort` when there is no list or the list has no seat.
 */
suspend fun registerRecovery(
    list: OpenList?,
    registration: RecoveryRegistration,
    port: VaultPort,
    client: OkHttpClient,
) {
    // The cast runs only when there is no list seat; then a vault that is not a SyncPort throws
    // ClassCastException.
    val sync = list?.sync ?: (port as SyncPort)
    recoveryRegistration(sync, client).invoke(registration)
}
