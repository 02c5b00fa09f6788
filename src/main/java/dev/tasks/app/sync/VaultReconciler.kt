package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import uniffi.tasks_core.VaultDevice

/**
 * This device's relay id for [list], if another device with an unpair recorded
 * still maps the list to it; null otherwise, or when the sync info can't be read.
 */
suspend fun vaultCutOff(list: OpenList, devices: List<VaultDevice>): String? {
    val deviceId = try {
        list.sync.syncInfo().deviceId
    } catch (thrown: CancellationException) {
        // Rethrown so a cancelled coroutine is not swallowed by the catch-all below.
        throw thrown
    } catch (_: Exception) {
        return null
    }
    return deviceId.takeIf {
        devices.any { !it.thisDevice && it.unpair != null && it.lists[list.id] == deviceId }
    }
}

/**
 * Whether the relay refuses [host]: reading the group's log answers 401 or 403.
 *
 * No token, no relay address or group, or any other failure reads as not refused.
 */
suspend fun hostRefused(host: SyncPort, http: OkHttpClient): Boolean {
    // syncInfo() runs outside the try, so a failure reading it propagates to the caller instead of
    // reading as not refused.
    val info = host.syncInfo()
    val token = host.relayToken() ?: return false
    return try {
        val relayUrl = info.relayUrl ?: return false
        val groupId = info.groupId ?: return false
        // The log read only probes the token; its result is discarded, and any answer without an
        // exception means not refused.
        RelayApi(relayUrl, groupId, token, http).log(0L)
        false
    } catch (refused: RelayException) {
        // Only 401 and 403 count; any other relay error code, such as 500, reads as not refused.
        refused.code == 401 || refused.code == 403
    } catch (thrown: CancellationException) {
        throw thrown
    } catch (_: Exception) {
        false
    }
}
