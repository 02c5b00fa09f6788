/*
 * Builds a RelayApi for an open list from its sync info and relay token, sharing one OkHttpClient.
 */
package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.RelayApi
import java.io.IOException
import okhttp3.OkHttpClient

/** Builds the [RelayApi] for the relay this list syncs through. */
class SyncHubAuthority(private val http: OkHttpClient) {
    suspend operator fun invoke(list: OpenList): RelayApi {
        val info = list.sync.syncInfo()
        // The token is checked first, so a list missing everything reports the token.
        val token = list.sync.relayToken()
            ?: throw IOException("no relay token")
        return RelayApi(
            baseUrl = info.relayUrl ?: throw IOException("no relay"),
            groupId = info.groupId ?: throw IOException("no relay group"),
            token = token,
            client = http,
        )
    }
}
