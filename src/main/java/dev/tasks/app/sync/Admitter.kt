package dev.tasks.app.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.CoreException

/**
 * Admits a joining device: registers it through [admit]'s `addDevice`,
 * seals it the pairing payload and pushes the change. Payloads are memoized
 * per request and token, so admitting the same request twice returns the
 * same payload.
 */
class Admitter(private val port: PairingPort) {

    private val payloads = HashMap<Pair<String, String>, String>()
    /**
     * Serializes admits, because the HashMap and its getOrPut have no other synchronization.
     */
    private val lock = Mutex()

    /** Admits the device behind [request]; failures are thrown as [PairingFailure]. */
    suspend fun admit(
        request: String,
        token: String,
        addDevice: suspend (String, ByteArray, ByteArray, String) -> Unit,
        push: suspend () -> Boolean,
    ): String = lock.withLock {
        if (!port.isConfigured()) throw PairingFailure("SyncOff")
        val requestKey = joinRequestKey(request) ?: throw PairingFailure("BadRequest")
        val tokenKey = try {
            port.tokenHash(token)
        } catch (e: CoreException.BadPairing) {
            throw PairingFailure("BadToken")
        }
        val id = port.joinRequestDevice(request)
        // This runs on every call, including repeats that the payload cache answers.
        addDevice(
            id,
            requestKey,
            tokenKey,
            port.myRelayMember().orEmpty(),
        )
        // The payload is cached before pushing, so a retry after PushFailed gets the same payload
        // without calling admitDevice again.
        val encoded = payloads.getOrPut(request to token) {
            port.admitDevice(request, token)
        }
        if (!push()) throw PairingFailure("PushFailed")
        encoded
    }
}
