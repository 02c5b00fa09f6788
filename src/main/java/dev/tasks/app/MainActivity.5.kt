package dev.tasks.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.sync.Inviter
import dev.tasks.app.sync.MailboxApi
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.SyncPort
import dev.tasks.app.sync.UnpairReport
import dev.tasks.app.sync.Unpairer
import dev.tasks.app.sync.accountBeingDeleted
import dev.tasks.app.sync.inviteeRegistration
import dev.tasks.app.ui.recovery.recoveryShown
import dev.tasks.app.ui.recovery.setupStepShows
import java.io.IOException
import java.util.concurrent.CancellationException
import uniffi.tasks_core.RecoveryView

/**
 * One shared flow, so a missing unpairer gives the same flow on every recomposition.
 */
private val noReport: kotlinx.coroutines.flow.StateFlow<UnpairReport> =
    kotlinx.coroutines.flow.MutableStateFlow(UnpairReport())

/**
 * The vault's recovery record, passed through [recoveryShown]. It is re-read whenever the vault,
 * its sync status, the unpair report, [reads] or [onSettings] change; a failed read keeps the
 * previous record. Null while no vault is open.
 */
@Composable
internal fun recoveryRecord(
    hub: SyncHub,
    unpairer: Unpairer?,
    reads: Int,
    onSettings: Boolean,
): RecoveryView? {
    val vault = VaultHolder.opened() ?: return null
    val status by hub.vaultStatus.collectAsStateWithLifecycle()
    val report by (unpairer?.report ?: noReport).collectAsStateWithLifecycle()
    val kept = remember { mutableStateOf<RecoveryView?>(null) }
    suspend fun read() {
        kept.value = try {
            recoveryShown(vault.recovery(), vault.removed())
        } catch (e: CancellationException) {
            // Rethrown so a read cut short when the effect restarts or leaves the composition ends
            // there and is not taken as a failed read.
            throw e
        } catch (e: Exception) {
            kept.value
        }
    }
    LaunchedEffect(vault, status, report, reads, onSettings) { read() }
    // Poll every three seconds while the one-time setup step shows.
    val awaitingFace = setupStepShows(kept.value)
    LaunchedEffect(vault, awaitingFace) {
        // awaitingFace is fixed for one run of this effect, so the loop stops only when its key
        // changes and the effect is cancelled.
        while (awaitingFace) {
            kotlinx.coroutines.delay(3_000)
            read()
        }
    }
    return kept.value
}

/** Builds an Inviter for the given vault; throws IOException if sync is off. */
internal suspend fun vaultInviterFor(
    vault: SyncPort,
    http: okhttp3.OkHttpClient,
    hub: () -> dev.tasks.app.sync.SyncHub,
): Inviter {
    // Checked before inviteeRegistration, so a vault with sync off never reaches it.
    val relay = vault.syncInfo().relayUrl
        ?: throw IOException("vault sync is off")
    val registration = inviteeRegistration(vault, http)
    // hub() is called inside each callback, so each call uses the hub it returns at that time.
    return Inviter.forVault(
        vault,
        MailboxApi(relay, http),
        registration,
        // Pushes the vault now; false when the push gives no result.
        { hub().pushVault() ?: false },
        // Announces the vault change to the hub.
        { hub().vaultChanged() },
        // True while the account is being deleted.
        { accountBeingDeleted(vault) },
    )
}
