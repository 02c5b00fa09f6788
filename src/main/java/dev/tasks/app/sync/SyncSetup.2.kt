package dev.tasks.app.sync

import java.time.Instant
import java.util.Base64
import okhttp3.OkHttpClient
import uniffi.tasks_core.RecoveryRegistration
import uniffi.tasks_core.Registration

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
        else -> return null
    }.let {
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
