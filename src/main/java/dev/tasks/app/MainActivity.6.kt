package dev.tasks.app

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.sync.AccountApi
import dev.tasks.app.sync.IntentLink
import dev.tasks.app.sync.Inviter
import dev.tasks.app.sync.MailboxApi
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.SyncStatus
import dev.tasks.app.sync.accountBeingDeleted
import dev.tasks.app.sync.inviteeRegistration
import dev.tasks.app.sync.intentLinkOf
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient

/**
 * Remember the [Inviter] for the open vault, or null while no vault is open,
 * sync is off, or it could not be built. It is built at most once per
 * [AppSync.inviters].
 */
@Composable
internal fun rememberVaultInviter(sync: AppSync, hub: SyncHub): Inviter? {
    val inviters = sync.inviters
    val enabled = hub.vaultStatus.collectAsStateWithLifecycle().value != SyncStatus.Off
    // Keyed on inviters, so a new AppSync.inviters resets this to null and lets the effect build
    // again.
    var inviter by remember(inviters) { mutableStateOf<Inviter?>(null) }
    LaunchedEffect(inviters, enabled) {
        val vault = VaultHolder.opened() ?: return@LaunchedEffect
        // A built inviter is kept until inviters changes, which gives at most one build per
        // inviters.
        if (!enabled || inviter != null) return@LaunchedEffect
        inviter = try {
            inviters.forVault(vault)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed build stays null until inviters or enabled changes and reruns the effect.
            null
        }
    }
    return inviter
}

/** The sync deep link carried by an Intent; a null intent reads as having
 *  neither an action nor data. */
internal fun linkOf(intent: Intent?): IntentLink =
    intentLinkOf(intent?.action, intent?.dataString, false)

/** Build an [Inviter] for an open list over its relay mailbox, with the
 * invitee registration for the list's sync.
 *
 * Throws [IOException] when sync is off for the list. */
internal suspend fun inviterFor(
    list: OpenList,
    http: OkHttpClient,
    hub: () -> SyncHub,
): Inviter {
    // A null relay URL means sync is off, and this is checked before any registration call uses
    // the network.
    val relay = list.sync.syncInfo().relayUrl
        ?: throw IOException("sync is off for this list")
    val invitee = list.sync.inviteeRegistration(http)
    val transport = MailboxApi(relay, http)
    // These lambdas read the hub, vault and account each time they run, not when the inviter is
    // built.
    return Inviter(
        list, transport, invitee,
        // Pushes the list now; no result counts as not pushed.
        { hub().pushNow(list.id) ?: false },
        { hub().localChange(list.id) },
        { ListsHolder.refreshOthers(list.id) },
        { VaultHolder.opened()?.signupCode() },
        { AppAccount.current()?.signupPassForInvite() },
        { accountBeingDeleted(VaultHolder.opened()) },
        { AccountApi(relay, http).legacyWindowOpen() },
    )
}
