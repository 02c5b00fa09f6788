package dev.tasks.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import dev.tasks.app.data.DisplayStore
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.OpenOn
import dev.tasks.app.data.Startup
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.data.unopenedListError
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.InviteJoinPort
import dev.tasks.app.sync.InviteJoiner
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.SyncRegistry
import dev.tasks.app.sync.files.AttachmentHolder
import dev.tasks.app.sync.files.AttachmentTransfers
import dev.tasks.app.ui.JoinScreen
import dev.tasks.app.ui.ListView
import dev.tasks.app.ui.TasksViewModel
import dev.tasks.app.update.LatestVersion
import dev.tasks.app.update.UpdateCheck
import dev.tasks.app.update.UpdateResult
import dev.tasks.app.update.offerAfter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The app's activity: opens the stores, ties sync to the lifecycle and handles
 * the update, join and pairing callbacks.
 */
class MainActivity : ComponentActivity() {

    private val startup = MutableStateFlow<Startup>(Startup.Loading)

    /** The pairing link waiting on the pair screen, if any. */
    private val pairLink = MutableStateFlow<String?>(null)

    /**
     * Offers [result] as the latest version, unless it was dismissed. A fresh check that
     * finds an update clears the earlier dismissal first.
     */
    private fun noteUpdate(check: UpdateCheck, latest: MutableState<LatestVersion?>, result: UpdateResult, fresh: Boolean) {
        // The dismissal is cleared before offerAfter runs, so check::isDismissed already sees it
        // gone and a fresh Available result is offered again.
        if (fresh && result is UpdateResult.Available) {
            check.clearDismissed()
        }
        latest.value = offerAfter(latest.value, result, check::isDismissed, fresh)
    }

    /**
     * Hands [hub] to the view model and the registry, and starts or stops it as [owner]
     * comes to the foreground or leaves it.
     */
    private fun DisposableEffectScope.bindSync(model: TasksViewModel, hub: SyncHub, owner: LifecycleOwner): DisposableEffectResult {
        model.sync = hub
        SyncRegistry.hub = hub
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                model.onForeground()
                // Refresh runs in its own coroutine and is not awaited, so hub.start() does not
                // wait for it.
                lifecycleScope.launch { ListsHolder.refresh() }
                hub.start()
                // ON_START is handled in full here; returning skips the ON_STOP check.
                return@LifecycleEventObserver
            }
            if (event == Lifecycle.Event.ON_STOP) {
                hub.stop()
            }
        }
        owner.lifecycle.addObserver(observer)
        // Disposal stops the hub even when no ON_STOP arrived, and unhooks the observer so a later
        // lifecycle event cannot restart it.
        return onDispose {
            owner.lifecycle.removeObserver(observer)
            hub.stop()
            model.sync = null
        }
    }

    /** The join screen for [link]; closing it dismisses the invite it was showing. */
    @Composable
    private fun JoinContent(
        link: String,
        joiner: InviteJoiner,
        store: DisplayStore,
        model: TasksViewModel,
        keeper: AccountKeeper,
        close: () -> Unit,
        onJoined: () -> Unit,
        onBack: () -> Unit,
    ) {
        // Keyed by the link, so a different invite starts a fresh screen.
        key(link) {
            JoinScreen(
                link,
                joiner,
                { list: OpenList -> onListJoined(store, model, close, onJoined, keeper, list) },
                { dismissed: String? ->
                    if (dismissed != null) {
                        joiner.dismiss(dismissed)
                    }
                    // The screen closes before onBack runs.
                    close()
                    onBack()
                },
            )
        }
    }

    /** Opens the list just joined and lets the account know about it. */
    private fun onListJoined(
        store: DisplayStore,
        model: TasksViewModel,
        close: () -> Unit,
        onJoined: () -> Unit,
        keeper: AccountKeeper,
        list: OpenList,
    ) {
        store.lastList = list.id
        model.selectView(ListView.One(list.id))
        model.notify("You joined " + list.name + ".")
        // noteJoined is launched and not awaited, so the screen closes before the account has been
        // told.
        lifecycleScope.launch { keeper.noteJoined(list) }
        close()
        onJoined()
    }

    /**
     * Closes the invite screen. Without a pending link, the port's mailbox is kept so
     * the invite can still arrive through it.
     */
    private fun onInviteClosed(
        port: InviteJoinPort?,
        joiner: InviteJoiner,
        close: () -> Unit,
        pendingLink: State<String?>,
        mailboxes: MutableState<List<String>>,
        dismissed: String?,
    ) {
        // The mailbox is appended on every close without a pending link, even if the list already
        // holds it.
        if (pendingLink.value == null && port != null) {
            mailboxes.value = mailboxes.value + port.mailboxId
        }
        if (dismissed != null) {
            joiner.dismiss(dismissed)
        }
        close()
    }

    private fun onPairingDone(vm: TasksViewModel, cycle: MutableState<Boolean>, reload: MutableState<Boolean>) {
        pairLink.value = null
        reload.value = false
        cycle.value = false
        vm.notify("Paired. Your lists are on their way.")
    }

    private fun onOpenOnChosen(scope: CoroutineScope, hub: SyncHub, choice: OpenOn) {
        // The change runs in the caller's scope, so it is cancelled with that scope rather than
        // with the activity.
        scope.launch { hub.applyOpenOn(choice) }
    }

    /** Dismisses [version] so it is not offered again. */
    private fun dismissUpdate(check: UpdateCheck, version: LatestVersion, latest: MutableState<LatestVersion?>) {
        // Dismissal is stored by versionCode, so any later result with the same code stays hidden
        // until a fresh check clears it.
        check.dismiss(version.versionCode)
        latest.value = null
    }

    /**
     * Opens the list and vault stores, then publishes [startup]: ready with the interim
     * list's tasks, or failed with the first error met.
     */
    private fun openStores() {
        lifecycleScope.launch {
            val vm = startup

            // Lists open before the vault. The first failure is published and ends the coroutine,
            // so the vault is never opened after a lists failure.
            ListsHolder.get(applicationContext).onFailure {
                vm.value = Startup.Failed(it)
                return@launch
            }
            VaultHolder.get(applicationContext).onFailure { vm.value = Startup.Failed(it); return@launch }

            // With no interim list, the failure carries the reason of the first failed list, or
            // null when nothing is recorded as failed.
            vm.value = ListsHolder.interim()?.let { Startup.Ready(it.tasks) }
                ?: Startup.Failed(unopenedListError(ListsHolder.failed.value.firstOrNull()?.reason))
        }
    }

    /**
     * What the "update" button does: hand off to the browser. A failed intent must
     * never bring the screen down.
     */
    private fun openInBrowser(latest: LatestVersion) {
        try {
            // Only ActivityNotFoundException is caught; Uri.parse does not validate the url.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.url)))
        } catch (e: ActivityNotFoundException) {
            // Nothing that can open the link. Say nothing rather than crash.
        }
    }

    /**
     * Brings the attachment pipeline up. Two pumps run: one between the transfers and
     * the view model, one between the hub and the transfers.
     */
    private fun attachmentsFor(hub: SyncHub, vm: TasksViewModel): AttachmentTransfers {
        val transfers = AttachmentHolder.get(applicationContext)
        // Both pumps live in lifecycleScope and stop with the activity. Each call to this method
        // starts two more.
        lifecycleScope.launch { transfers.offers.collect { (taskId, line) -> vm.offerArrived(taskId, line) } }
        lifecycleScope.launch { hub.fileRequests.collect(transfers::fetch) }
        return transfers
    }
}
