package dev.tasks.app.sync

import java.io.IOException

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient

/**
 * The phrase part of the recovery block: drops blank lines and the
 * "vault id" label lines, and joins the remaining trimmed lines with spaces.
 */
fun recoveryPhraseText(text: String): String = text.lines()
    .map { it.trim() }
    .filter { it.isNotEmpty() && !it.startsWith("vault id", ignoreCase = true) }
    .joinToString(" ")

/** Admits a recovery host over the production relay: pushes once, checks that
 * the host lists its own device among its active devices, then runs the admission. */
fun relayHostAdmitter(http: OkHttpClient, scope: CoroutineScope) = object : HostAdmitter {
    override suspend fun admit(host: RecoveryHost, address: String, token: String): String {
        val syncPort = host as SyncPort
        val sync = SyncClient(syncPort, productionRelayFactory(syncPort), scope, oneShot = true)
        when {
            // A successful push still rejects a removed host. A failed push means NotRecoveryHost
            // only if the relay refused it, otherwise an IOException.
            sync.pushNow() -> if (host.removed()) throw NotRecoveryHost()
            hostRefused(syncPort, http) -> throw NotRecoveryHost()
            else -> throw IOException("the recovery host did not pull")
        }
        // Admission requires the host's own device among its active devices.
        if (host.activeDeviceIds().contains(host.syncInfo().deviceId)) {
            return Admitter(host as PairingPort).admit(
                address, token, relayRegistration(syncPort, http),
            ) { sync.pushNow() }
        }
        throw NotRecoveryHost()
    }
}
