package dev.tasks.app.sync

import java.time.Instant
import java.util.Base64
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import uniffi.tasks_core.RecoveryRegistration
import uniffi.tasks_core.Registration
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
                        baseUrl = relay,
                        deviceId = port.deviceId(),
                        deviceKey = port.deviceKey(),
                        tokenHash = minted.tokenHash,
                        member = port.myRelayMember().orEmpty(),
                        client = client,
                        pass = cloudPass,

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

/**
 * Saves the signup code a link carried, unless a code is already saved.
 */
suspend fun saveCarriedSignupCode(codes: SignupCodes, carried: String?) {
    if (carried == null) return
    // A code already saved is not replaced.
    if (codes.signupCode() != null) return
    // Only reached when nothing is saved, so the first carried code wins.
    codes.setSignupCode(carried)
}

/**
 * [GroupPasses] drawn from the [AccountVault] the source yields; no pass when it yields none.
 */
fun vaultGroupPasses(source: () -> Any?): GroupPasses = object : GroupPasses {
    // The source is read on every take, so a vault swapped in later is used, and any other value
    // yields no pass.
    override suspend fun take(): String? = ((source() as? AccountVault)?.takePass())
}

/// The decoded body of a `tj1`/`tvj1` join request.
/// Null is both "not a request at all" and "malformed".
private fun joinRequestBody(request: String): ByteArray? =
    when {
        request.startsWith("tj1.") -> request.removePrefix("tj1.")
        request.startsWith("tvj1.") -> request.removePrefix("tvj1.")
        else -> null
    }?.let {

        try {
            // The URL-safe alphabet is required, so '+' or '/' make decoding throw. A 64-byte body
            // is 86 characters unpadded or 88 with "==" padding, and both decode.
            Base64.getUrlDecoder().decode(it)
        } catch (e: IllegalArgumentException) {
            null  // not base64
        }
    }
        ?.takeIf { it.size == 32 + 32 }  // device id, device key

/**
 * The device key a join request carries: the last 32 bytes of its body. Null for anything
 * undecodable.
 */
fun joinRequestKey(request: String): ByteArray? =
    joinRequestBody(request)?.copyOfRange(32, 64)

/**
 * The device id a join request carries: the first 32 bytes of its body, read as ASCII. Null for
 * anything undecodable.
 */
fun joinRequestDeviceId(request: String): String? {
    val body = joinRequestBody(request) ?: return null
    // The id must be lowercase hex; anything else is taken as corruption and ignored.
    val hashHex = String(body.copyOfRange(0, 32), Charsets.US_ASCII)
    if (!hashHex.all { it in '0'..'9' || it in 'a'..'f' }) return null
    return hashHex
}

const val SYNC_UNREACHABLE_TEXT = "Couldn't reach the relay"

fun syncSummaryText(summary: SyncSummary): String = when (summary) {
    SyncSummary.SYNCED -> "Synced"
    SyncSummary.SYNCING -> "Syncing…"
    SyncSummary.UNREACHABLE -> "Can't reach the relay"
    SyncSummary.ACCOUNT_UNREACHABLE -> "Can't reach your account"
}
/**
 * Precedence is account unreachable, then unreachable, then synced, else syncing. No statuses, no
 * setups and nothing ungrouped gives synced.
 */
fun syncSummary(
    statuses: Collection<SyncStatus>,
    setups: Collection<SetupState>,
    ungrouped: Int = 0,
    accountUnreachable: Boolean = false,
): SyncSummary {
    // removed and paused lists drop out of the summary
    val live = statuses.filterNot { it == SyncStatus.Removed || it == SyncStatus.Paused }
    // an unreachable account outranks everything
    if (accountUnreachable) return SyncSummary.ACCOUNT_UNREACHABLE
    return when {
        // One failed setup or one offline live list makes the whole summary unreachable, even when
        // other lists are synced.
        SetupState.Failed in setups || live.any { it is SyncStatus.Offline } ->
            SyncSummary.UNREACHABLE
        // synced only once nothing is being set up, nothing is ungrouped, and no list is still
        // connecting or off
        setups.isEmpty() && ungrouped <= 0 &&
            live.none { it == SyncStatus.Connecting || it == SyncStatus.Off } -> SyncSummary.SYNCED
        else -> SyncSummary.SYNCING
    }
}

fun syncStatusText(status: SyncStatus, time: (Instant) -> String): String = when (status) {
    SyncStatus.Off -> "Off"
    SyncStatus.Connecting -> "Connecting…"
    is SyncStatus.Online -> "Synced at ${time(status.lastSync)}"
    is SyncStatus.Offline -> when (status.problem) {
        "The relay is busy. Try again in a minute.", "The relay is full. Tell the person who runs it." ->
            status.problem ?: ""
        // With no problem text the message falls back to the last sync time. The two known relay
        // messages above are shown as they are, and any other problem gets a prefix.
        null -> when (val seen = status.lastSync) {
            null -> "Offline — never synced"
            else -> "Offline — last synced ${time(seen)}"
        }
        else -> "Not syncing — ${status.problem}"
    }
    SyncStatus.Removed -> "Removed from this list"
    // This list is paused on this device
    SyncStatus.Paused -> "Off on this device"
}

/**
 * Registers a device (id, key, token hash, relay member) with the relay of the group this host
 * syncs in. Fails with `SyncOff` when there is no relay token, relay URL or group.
 */
fun relayRegistration(
    port: SyncPort,
    http: OkHttpClient,
): suspend (String, ByteArray, ByteArray, String) -> Unit = { deviceId, deviceKey, tokenHash, relayMember ->
    val info = port.syncInfo()
    val token = port.relayToken() ?: throw PairingFailure("SyncOff")
    val relayUrl = info.relayUrl ?: throw PairingFailure("SyncOff")
    val groupId = info.groupId ?: throw PairingFailure("SyncOff")
    RelayApi(relayUrl, groupId, token, http).addDevice(deviceId, deviceKey, tokenHash, relayMember)
}

/** Registers an invited device with the relay. */
fun inviteeRegistration(port: SyncPort, http: OkHttpClient): suspend (Registration) -> Unit {
    // Token, relay URL and group are read at each registration, not when this is built.
    val register = relayRegistration(port, http)
    return { registration ->
        register(registration.deviceId, registration.deviceKey, registration.tokenHash, registration.relayMember)
    }
}

/** Registers a recovering device with the relay. */
fun recoveryRegistration(port: SyncPort, http: OkHttpClient): suspend (RecoveryRegistration) -> Unit {
    val register = relayRegistration(port, http)
    return { registration ->
        register(registration.deviceId, registration.deviceKey, registration.tokenHash, registration.relayMember)
    }
}
