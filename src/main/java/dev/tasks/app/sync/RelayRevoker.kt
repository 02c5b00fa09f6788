/*
 * Reads the relay URL, group id and relay token from the sync port, throwing IOException when any
 * is null, and only then builds a RelayApi to send the revoke.
 */
package dev.tasks.app.sync

import java.io.IOException
import okhttp3.OkHttpClient

/** Revokes a device's grants at the group's relay. */
class RelayRevoker(private val http: OkHttpClient) : RevokePort {
    override suspend fun revoke(group: SyncPort, deviceId: String) {
        val info = group.syncInfo()
        val relayUrl = info.relayUrl ?: throw IOException("no relay")
        val groupId = info.groupId ?: throw IOException("no relay group")
        RelayApi(relayUrl, groupId, group.relayToken() ?: throw IOException("no relay token"), http)
            .revoke(groupId, deviceId)
    }
}
