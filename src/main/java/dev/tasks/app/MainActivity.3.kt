package dev.tasks.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.PhoneWipe
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.data.deviceName
import dev.tasks.app.sync.AccountApi
import dev.tasks.app.sync.AccountDeleter
import dev.tasks.app.sync.CurrentHubReplacing
import dev.tasks.app.sync.DeletionNotice
import dev.tasks.app.sync.DeletionSteps
import dev.tasks.app.sync.DeletionVault
import dev.tasks.app.sync.DevicePairJoiner
import dev.tasks.app.sync.FileTombstoneMisses
import dev.tasks.app.sync.Inviters
import dev.tasks.app.sync.ListJoins
import dev.tasks.app.sync.ListRecoveryHosts
import dev.tasks.app.sync.ListReplacing
import dev.tasks.app.sync.MailboxApi
import dev.tasks.app.sync.NoticeVault
import dev.tasks.app.sync.PairJoinPort
import dev.tasks.app.sync.PairJoiners
import dev.tasks.app.sync.Recoverer
import dev.tasks.app.sync.RecoveryKeeper
import dev.tasks.app.sync.RelayAuthority
import dev.tasks.app.sync.RelayRevoker
import dev.tasks.app.sync.Removers
import dev.tasks.app.sync.RustRecoveryCore
import dev.tasks.app.sync.SyncClient
import dev.tasks.app.sync.SyncConfig
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.UnpairAccount
import dev.tasks.app.sync.Unpairer
import dev.tasks.app.sync.VaultReconciler
import dev.tasks.app.sync.VaultRecoveryRelay
import dev.tasks.app.sync.pairDeviceName
import dev.tasks.app.sync.productionRelayFactory
import dev.tasks.app.sync.relayHostAdmitter
import dev.tasks.app.ui.TasksViewModel
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class MainActivity : ComponentActivity() {
    internal val opened = MutableStateFlow(PhoneWipe.wipes.value)

    /** Builds the sync hub for the opened vault and the services wired around it. */
    private fun syncHub(vm: TasksViewModel): AppSync =
        run {
            val opened = VaultHolder.opened()
            // Assigned once every service it depends on exists; the callbacks below read it lazily.
            lateinit var hub: SyncHub
            val http = OkHttpClient()
            // This is null when no vault is open. The deleter is built only when it is present.
            val keeper = opened?.let { AppAccount.get(applicationContext, it) }
            // The same miss store is shared by the deletion notice and the deleter's `forget`
            // step.
            val misses = FileTombstoneMisses(File(ListsHolder.filesDir(applicationContext), "deletion-misses"))

            // This exists only when the opened vault implements `NoticeVault`.
            val deletionNotice =
                (opened as? NoticeVault)?.let { vault ->
                    DeletionNotice(
                        vault,
                        lifecycleScope,
                        { account -> vault.fetchNotices(http, account) },
                        { hub.ownedLists() },
                        { hub.vaultChanged() },
                        { AppAccount.current() },
                        { relay, account, list, proof -> AccountApi(relay, http).acknowledge(account, list, proof) },
                        { PhoneWipe.wipe(applicationContext) { hub.stop() } },
                        misses = misses,
                    )
                }

            // It is built before the unpairer and reconciler because both capture it for refreshes
            // and recovery.
            val recoveryKeeper =
                opened?.let { port ->
                    val revoker = RelayRevoker(http)
                    RecoveryKeeper(
                        port,
                        { ListsHolder.lists.value },
                        VaultRecoveryRelay({ port.recoveryMailbox() }, http),
                        { list, blob -> port.storeRecovery(http, list, blob) },
                        { list, device -> revoker.revoke(port, list, device) },
                        { list -> hub.recoveryArrived(list) },
                        { keeper?.recoveryKey() },
                        { keeper?.storeRecovery(port) },
                    )
                }

            // It is built before the reconciler, whose unpair and swap callbacks call into it.
            val unpairer =
                opened?.let { port ->
                    val swap =
                        keeper?.let { account ->
                            object : UnpairAccount {
                                // `rotate()` completes before the hub hears of the change. If it
                                // throws, `vaultChanged()` is never called.
                                override suspend fun swap() {
                                    account.rotate()
                                    hub.vaultChanged()
                                }
                            }
                        }
                    Unpairer(
                        port,
                        { ListsHolder.lists.value },
                        RelayRevoker(http),
                        { recoveryKeeper?.refresh() },
                        swap,
                        { list -> hub.unpaired(list) },
                    )
                }

            val reconciler =
                opened?.let { port ->
                    VaultReconciler(
                        port,
                        { ListsHolder.lists.value },
                        ListJoins { ListsHolder.filesDir(applicationContext) },
                        { list, ticket, created -> hub.fetchList(http, list, ticket, created) },
                        { hub.persistTicket() },
                        { hub.suspendJoin() },
                        { list, device -> unpairer?.unpair(list, device) },
                        deviceName(applicationContext),
                        { ListsHolder.failed.value.mapTo(HashSet()) { it.id } },
                        { hub.vaultChanged() },
                        { unpairer?.swapAccount() },
                        recoveryKeeper,
                        ListRecoveryHosts(port, { ListsHolder.filesDir(applicationContext) }, http, lifecycleScope),
                        object : ListReplacing {
                            override fun teardown(id: String) = hub.teardown(id)

                            override suspend fun awaitStopped(id: String) = hub.awaitStopped(id)
                        },
                        { deletionNotice?.signal() },
                    )
                }

            val inviters =
                Inviters(
                    { invite -> hub.sendInvite(http, invite) },
                    { invite -> hub.acceptInvite(http, invite) },
                )
            val joiner =
                AppJoiner.get(applicationContext)
            // This exists only when the opened vault implements `PairJoinPort`.
            val deviceJoiner =
                (opened as? PairJoinPort)
                    ?.let { port ->
                        PairJoiners.forVault(port) { joinPort ->
                            DevicePairJoiner(
                                vault = { joinPort },
                                api = { relay -> MailboxApi(relay, pairHttp) },
                                hubs = CurrentHubReplacing,
                                name = {
                                    pairDeviceName(deviceName(applicationContext))
                                },
                                acknowledge = { joinPort.acknowledgePair() },
                            )
                        }
                    }
            val authority = RelayAuthority({ ListsHolder.lists.value }, { list -> RelayRevoker(http).check(list) })
            val revoker = RelayRevoker(http)
            val removers =
                Removers(
                    { removal -> revoker.send(removal, hub, authority) },
                )

            // The reconcile callback writes this flag and the hub reads it through its own
            // callback. `AtomicBoolean` makes that write visible wherever the read happens.
            val stopping = AtomicBoolean(false)
            // This assignment must come before anything that invokes the callbacks above, and
            // before the `resume` launch below. Reading the `lateinit` hub earlier throws
            // `UninitializedPropertyAccessException`.
            hub =
                SyncHub(
                    lifecycleScope,
                    ListsHolder.lists,
                    { SyncClient(it.sync, productionRelayFactory(it.sync), lifecycleScope) },
                    { port ->
                        vm.tasks.clear()
                        vm.deletingList = null
                        vm.ticked.clear()
                        vm.untick.clear()
                        vm.signedInAs.value = null
                        vm.db = port.database()
                        vm.load(port.identity())
                        vm.activity.state = port.activityState()
                    },
                    opened,
                    {
                        SyncClient(
                            it,
                            productionRelayFactory(it),
                            lifecycleScope,
                            deviceList = true,
                            onAcceptFailure = { _ -> deletionNotice?.signal() },
                        )
                    },
                    {
                        // The order is fixed: reconcile first, then update the stopping flag, then
                        // tell the view model with the same hub.
                        reconciler?.reconcile()
                        // Stopping is requested only when no account keeper exists. It is
                        // re-evaluated after every reconcile.
                        stopping.set(keeper == null)
                        vm.reconciled(hub)
                    },
                    { invite -> inviters.send(invite) },
                    {
                        joiner.resume()
                        deviceJoiner?.resume()
                        vm.refreshLists()
                    },
                    { removal -> removers.send(removal) },
                    { list -> authority.validate(list) },
                    { opened?.let { inviters.resend(it) } },
                    { opened?.resetForRepair() },
                    { stopping.get() },
                    { list -> hub.leaveList(http, list) },
                    { keeper?.let { deletionNotice?.check(it) } },
                    { !PhoneWipe.wiping },
                )
            // This launch runs only after `hub` is assigned, so the notice resumes against the
            // fully built hub.
            deletionNotice?.let { notice -> lifecycleScope.launch { notice.resume(hub) } }

            val recoverer =
                opened?.let { port ->
                    Recoverer(
                        port,
                        VaultRecoveryRelay({ AppAccount.recoveryMailbox() }, http),
                        RustRecoveryCore,
                        relayHostAdmitter(http, lifecycleScope),
                        hub,
                        ListsHolder.filesDir(applicationContext),
                    )
                }
            // With no vault open this passes null and replaces any recoverer set earlier.
            AppAccount.setRecoverer(recoverer)
            // Deletion is offered only for a `DeletionVault` that has an account keeper.
            val deleter =
                (opened as? DeletionVault)
                    ?.takeIf { keeper != null }
                    ?.let { vault ->
                        val api = AccountApi(SyncConfig.relayUrl, http)
                        val steps =
                            object : DeletionSteps {
                                // Owned lists are removed while the hub still runs. The hub is
                                // stopped only afterwards.
                                override suspend fun leaveLists() {
                                    removers.removeAll(authority.owned())
                                    hub.stop()
                                }

                                // The label is required because plain `this` here is the anonymous
                                // `DeletionSteps` object.
                                override fun clearLocal() = ListsHolder.clear(this@MainActivity)
                            }
                        val notMe = PrefsNotMeStore(applicationContext)
                        AccountDeleter(
                            vault,
                            { AppAccount.recoveryToken() },
                            api,
                            { keeper?.accountKey() },
                            steps,
                            sign = { request -> api.sign(request, http) },
                            finish = {
                                hub.invalidateVault()
                                vault.finishDeletion()
                            },
                            forget = { list -> misses.forget(list) },
                            signOut = { account -> keeper?.forget(account) },
                            notMe =
                                notMe,
                        )
                    }

            // The `lateinit` hub is read once into a `val`, so every consumer below gets the same
            // instance.
            val activeHub = hub
            val attachments = attachmentsFor(activeHub, vm)
            AppSync(activeHub, unpairer, inviters, joiner, removers, deviceJoiner, recoveryKeeper, recoverer, authority, attachments, keeper, deleter, deletionNotice)
        }
}
