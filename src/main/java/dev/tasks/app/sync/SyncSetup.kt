package dev.tasks.app.sync

import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import uniffi.tasks_core.TokenPair

/**
 * Turns sync on: creates a relay group for this device and configures
 * the relay through [port]. An injected [passes] source may supply a
 * pass for the group request; with [passRequired] set, setup fails
 * when none is available.
 */
class SyncSetup(
    private val port: SetupPort,
    private val relayUrl: () -> String,
    private val client: OkHttpClient,
    private val passes: GroupPasses = NoGroupPasses,
    private val passRequired: Boolean = false,
) {
    var failure: String? = null
        private set

    /** True when the last attempt took a pass from [passes]. */
    var tookPass: Boolean = false
        private set

    private var inFlight: String? = null
    private var pending: TokenPair? = null

    /** Idempotent and retryable. true once sync is configured */
    suspend fun turnOn(): Boolean = lockFor(port).withLock { attempt() }

    private suspend fun attempt(): Boolean {
        return try {
            // Reset each attempt, so a reused pass leaves this false.
            tookPass = false
            // An already configured port returns before any pass is taken or token minted.
            if (port.isConfigured()) {
                failure = null
                true
            } else {
                // Reuse a pass taken by an earlier, unfinished attempt.
                val cloudPass = inFlight ?: passes.take()?.also {
                    inFlight = it
                    tookPass = true
                }
                if (cloudPass == null && passRequired) {
                    failure = "Couldn't reach the relay"
                    return false
                }
                // Reused across retries until the relay is configured.
                val minted = pending ?: port.newToken().also { pending = it }
                val relay = relayUrl()
                val group = try {
                    RelayApi.createGroup(
                        origin = relay,
                        deviceId = port.deviceId(),
                        submitKey = port.deviceKey(),
                        tokenHash = minted.tokenHash,
                        member = port.myRelayMember(),
                        client = client,
                        cloudPass = cloudPass,
                    )
                } catch (refused: PassRefused) {
                    // Cleared so the next attempt takes a fresh pass; the rethrow still reaches
                    // the outer catch, which sets failure.
                    inFlight = null // a refused pass isn't reused
                    throw refused
                }
                port.configureRelay(relay, group, minted.token)
                // Cleared only after configureRelay succeeds, so a throw anywhere earlier keeps
                // the same token and pass for the retry.
                pending = null
                inFlight = null
                failure = null
                true
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than recorded as a failure; the held pass and token
            // stay in place for the next call.
            throw e
        } catch (e: Exception) {
            Logger.getLogger("SyncSetup")
                .info("turn on failed: ${e.javaClass.simpleName}")
            failure = relayLimitText(e) ?: "Couldn't reach the relay"
            false
        }
    }

    private companion object {
        // One lock per port, weakly keyed, so setups sharing a port
        // don't run concurrently.
        private val locks = WeakHashMap<SetupPort, Mutex>()

        /**
         * Guards the map itself, since WeakHashMap isn't thread-safe; the Mutex only serializes
         * attempts.
         */
        @Synchronized
        fun lockFor(port: SetupPort): Mutex =
            locks.getOrPut(port) { Mutex() }
    }
}
