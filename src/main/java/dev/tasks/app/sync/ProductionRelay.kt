package dev.tasks.app.sync

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import uniffi.tasks_core.SyncInfo

/**
 * The production relay factory: builds a [RelayApi] bound to the list's
 * `relayUrl`/`groupId` and the [SyncPort]-owned relay token. Throws an
 * [IOException] when the port has no relay token. One [OkHttpClient] is
 * shared by every [RelayApi] the factory creates.
 */
fun productionRelayFactory(port: SyncPort): suspend (SyncInfo) -> RelayApi {
    val client =
        OkHttpClient
            .Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            // Keep-alive settings for the long-lived `wss` connection.
            .readTimeout(30, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    // The token is read on each call, so a token stored after the factory is built is still found.
    return { info ->
        val token =
            port.relayToken()
                ?: throw IOException("list ${info.listId} has no relay token")
        // A null relayUrl or groupId throws NullPointerException here, not the IOException above.
        RelayApi(
            baseUrl = info.relayUrl!!,
            groupId = info.groupId!!,
            token = token,
            client = client,
        )
    }
}
