/*
 * Forwards each recovery put, get and delete to a RecoveryApi built for that call from the current
 * url and the shared OkHttpClient, adding no logic of its own.
 */
package dev.tasks.app.sync

import java.io.IOException
import okhttp3.OkHttpClient

/** [RecoveryRelay] reaching the vault's recovery endpoint. The url is re-read on every call. */
class VaultRecoveryRelay(
    private val url: suspend () -> String,
    private val http: OkHttpClient,
) : RecoveryRelay {
    @Throws(RelayException::class)
    override suspend fun putRecovery(group: String, token: String, locator: String, bytes: ByteArray) {
        // The url supplier may suspend before the request starts; anything RecoveryApi throws
        // reaches the caller uncaught.
        RecoveryApi(url(), http).putRecovery(group, token, locator, bytes)
    }

    @Throws(IOException::class)
    override suspend fun getRecovery(locator: String): RecoveryRead =
        RecoveryApi(url(), http).getRecovery(locator)

    override suspend fun deleteRecovery(group: String, token: String, locator: String) {
        RecoveryApi(url(), http).deleteRecovery(group, token, locator)
    }
}
