/*
 * Adds join-request, admission, join and token-hashing calls to SetupPort; only tokenHash declares
 * CoreException.
 */
package dev.tasks.app.sync

import uniffi.tasks_core.CoreException

interface PairingPort : SetupPort {
    suspend fun joinRequest(): String

    suspend fun joinRequestDevice(request: String): String

    suspend fun admitDevice(request: String, token: String?): String

    suspend fun join(payload: String)

    @Throws(CoreException::class)
    suspend fun tokenHash(token: String): ByteArray
}
