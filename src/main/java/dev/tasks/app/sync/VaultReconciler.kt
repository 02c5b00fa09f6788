package dev.tasks.app.sync

import dev.tasks.app.data.ListKeys
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultPort
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.VaultDevice
import uniffi.tasks_core.VaultRequest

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

internal class VaultReconciler(
    val vault: VaultPort,
    private val lists: () -> List<OpenList>,
    private val joins: JoinPort,
    private val admitter:
        suspend (list: OpenList, request: String, token: String) -> String,
    private val pushVault: suspend () -> Boolean,
    private val pullVault: suspend () -> Boolean,
    private val unpairListDevice: suspend (OpenList, deviceId: String) -> Boolean,
    private val deviceName: String,
    private val unopened: () -> Set<String> = { emptySet() },
    private val vaultChanged: () -> Unit = {},
    val continueUnpairs: suspend () -> Unit = {},
    /** Optional; without it the recovery step does nothing. */
    private val keeper: RecoveryKeeper? = null,
    /** Optional; without it this device never hosts recovery for a list. */
    val hosts: RecoveryHosts? = null,
    val replacing: ListReplacing = ListReplacing.Direct,
    // Runs first in every pass.
    private val deletion: suspend () -> Unit = {},
) {
    // Keeps passes from overlapping on the shared notHosted state.
    private val passLock: Mutex = Mutex()

    /** Lists this device does not host recovery for. */
    val notHosted = HashSet<String>()

    val hostBackoff = HashMap<String, Backoff>()

    /**
     * Run one pass. Passes are serialised by [passLock], so a pass started
     * while another runs waits for it.
     */
    suspend fun reconcile(): ReconcileReport = passLock.withLock { Pass().run() }

    /** One pass, and the state it reports. */
    inner class Pass {
        var again: Boolean = false
        var kept: KeeperReport? = null
        var wrote: Boolean = false
        val recorded = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        val installed = mutableListOf<Pair<String, ULong>>()
        val requested = mutableListOf<String>()
        val cleared = mutableListOf<String>()
        val admitted = mutableListOf<String>()
        val joined = mutableListOf<String>()
        val failures = mutableListOf<String>()

        /** Lists this device marked as removed by the vault during this pass. */
        val cutOffHere = mutableListOf<String>()

        suspend fun run(): ReconcileReport {
            // Each step's failure is recorded and the following steps still run.
            step("deletion") { deletion() }
            step("unpaired") { unpairedCopies() }
            step("record") { record() }
            step("recovery") { recovery() }
            step("epochs") { catchUpEpochs() }
            step("joins") { joinThenRequest() }
            step("admit") { admit() }
            step("unpairs") { continueUnpairs() }
            // Called at most once per pass, after every step, and only when something was written.
            if (wrote) vaultChanged()
            return ReconcileReport(
                recorded,
                skipped,
                installed,
                requested,
                cleared,
                admitted,
                joined,
                failures,
                kept,
                again,
                cutOffHere,
            )
        }

        /**
         * On a device removed from the vault, marks every list whose sync is
         * still the one this device recorded as removed by the vault.
         */
        suspend fun unpairedCopies() {
            // Returns quietly when the vault has no entry or no list map for this device.
            if (!vault.removed()) return
            val here =
                vault.devices().firstOrNull { it.thisDevice } ?: return
            val ours = here.lists ?: return
            for (list in lists()) {
                val deviceId = ours[list.id] ?: continue
                try {
                    val current = list.sync.syncInfo().deviceId
                    // Only while the list still syncs as the recorded device.
                    if (current == deviceId && !list.sync.removed()) {
                        list.sync.markRemovedByVault()
                        cutOffHere.add(list.id)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it ends the pass instead of being recorded as a
                    // failure.
                    throw e
                } catch (e: Exception) {
                    fail("unpaired", e)
                }
            }
        }

        /**
         * One keeper pass, told whether the vault's recovery data is at hand,
         * pulling the vault first when it is not.
         */
        suspend fun recovery() {
            val keeper = keeper ?: return
            // The vault is pulled only when recovery data is absent; a failed pull passes false to
            // the keeper.
            val resolved = vault.recovery() != null || pullVault()
            val report = keeper.pass(resolved)
            kept = report
            failures.addAll(report.failures.map { "recovery.$it" })
            // Only changes made by the keeper mark the vault as written.
            if (report.created || report.uploaded > 0 || report.deleted > 0) {
                wrote = true
            }
        }

        /**
         * Runs [block], recording a failure under [name] instead of failing
         * the pass. Cancellation is rethrown.
         */
        suspend fun step(
            name: String,
            block: suspend () -> Unit,
        ) {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(name, e)
            }
        }

        /** Records and logs a failed step by exception type only. */
        fun fail(
            name: String,
            e: Exception,
        ) {
            // Only the exception type is kept, never its message.
            failures.add("$name:${e.javaClass.simpleName}")
            LOG.log(Level.INFO, "vault reconcile $name failed: ${e.javaClass.simpleName}")
        }

        /**
         * Records every configured list that is not cut off in the vault,
         * then notes this device's name.
         */
        suspend fun record() {
            // A device removed from the vault records nothing, not even its name.
            if (vault.removed()) return
            val devices = vault.devices()
            for (list in lists()) {
                try {
                    if (!list.sync.syncInfo().configured) continue
                    if (vaultCutOff(list, devices) != null) continue
                    vault.recordList(list)
                    recorded.add(list.id)
                    wrote = true
                } catch (e: CoreException.VaultUnpairUnfinished) {
                    skipped.add(list.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fail("record", e)
                }
            }
            // A name is trimmed and cut to 80 characters; a blank name becomes "Android device".
            val name = deviceName.trim().take(MAX_NAME).ifEmpty { "Android device" }
            vault.noteDevice(name)
        }

        /** Installs, oldest first, every vault epoch a local list does not hold yet. */
        suspend fun catchUpEpochs() {
            val live = lists().associateBy { it.id }
            for (entry in vault.vaultLists()) {
                val list = live[entry.listId] ?: continue
                val keys = list.sync as? ListKeys ?: continue
                try {
                    val held = keys.heldEpochs().toSet()
                    // Sorted by epoch, so with held {1, 3} and vault epochs {3, 2, 5}, 2 then 5
                    // are installed. If one install throws, later epochs of that list wait for the
                    // next pass.
                    for ((epoch, secret) in entry.epochs.toSortedMap()) {
                        if (epoch in held) continue
                        keys.installEpoch(epoch, secret)
                        installed.add(list.id to epoch)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fail("epochs", e)
                }
            }
        }

        /**
         * Joins and join requests for this pass run through one [JoinPort]
         * session.
         */
        suspend fun joinThenRequest() {
            val mine = vault.syncInfo().deviceId
            val removedLists = vault.vaultLists().filter { it.removed }.map { it.listId }.toHashSet()
            val hosting = hosts != null && vault.recoveringDevices().contains(mine)
            // The report asks for another pass whenever this device hosts recovery.
            again = hosting
            val devices = vault.devices()
            // The device each cut-off list was cut off by, where the vault names one.
            val cutOffBy = HashMap<String, String>()
            val cutOffLists =
                if (!hosting) {
                    emptyMap()
                } else {
                    lists()
                        .filter { list ->
                            if (list.id in removedLists) return@filter false
                            val by = vaultCutOff(list, devices)
                            if (by != null) cutOffBy[list.id] = by
                            by != null || cutOff(list)
                        }.associateBy { it.id }
                }
            // Open and unopened list ids, minus the cut-off lists hosted below; the set keeps ids
            // unique.
            val toJoin = lists().map { it.id }.toHashSet() + unopened() - cutOffLists.keys
            // Whether a list has a recovery seed, looked up once per pass.
            val seeds = HashMap<String, Boolean>()

            joins.session {
                JoinThenRequest(
                    this@VaultReconciler, toJoin, this@Pass, removedLists, hosting, cutOffLists, cutOffBy,
                    mine, devices, seeds,
                )(this)
            }

        }

        /** Whether the list's sync reports itself removed; false when it cannot tell. */
        suspend fun cutOff(list: OpenList): Boolean =
            try {
                list.sync.removed()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any error reading the state counts as not cut off.
                false
            }

        suspend fun clear(request: VaultRequest) {
            vault.clearRequest(request.listId, request.vaultDeviceId)
            cleared.add(request.listId)
            wrote = true
        }

        /** Vault device ids that carry an unpair mark. */
        suspend fun unpairing(): Set<String> =
            vault.devices().filter { it.unpair != null }.map { it.vaultDeviceId }.toHashSet()

        /**
         * After a fresh pull, whether the requesting device is being
         * unpaired. If so its request is cleared and its list device unpaired.
         */
        suspend fun fenced(
            list: OpenList,
            request: VaultRequest,
            listDevice: String,
        ): Boolean {
            // Throws rather than returning false, so a failed pull never lets an answer through.
            if (!pullVault()) throw PairingFailure("VaultPullFailed")
            if (request.vaultDeviceId !in unpairing()) return false
            clear(request)
            // An unfinished list unpair is recorded, but the request still counts as fenced.
            if (!unpairListDevice(list, listDevice)) {
                failures.add("unpairListDevice:Unfinished")
            }
            return true
        }

        /** Answers other devices' open join requests for lists this device syncs. */
        suspend fun admit() {
            val mine = vault.syncInfo().deviceId
            val live = lists().associateBy { it.id }
            val unpairing = unpairing()
            val removedLists = vault.vaultLists().filter { it.removed }.map { it.listId }.toHashSet()
            val recovering = vault.recoveringDevices().toSet()
            val devices = vault.devices()
            for (request in vault.requests()) {
                // Own requests and requests that already carry a payload are never answered again.
                if (request.vaultDeviceId == mine || request.payload != null) continue
                if (request.vaultDeviceId in unpairing) {
                    // Requests from unpairing devices are cleared without an answer. A failed
                    // clear is recorded under "admit" and does not stop the loop.
                    step("admit") { clear(request) }
                    continue
                }
                val list = live[request.listId] ?: continue
                if (request.listId in removedLists) continue
                try {
                    if (!list.sync.syncInfo().configured) continue
                    if (list.sync.removed()) continue
                    if (vaultCutOff(list, devices) != null) continue
                    // A recovering device is left to the list's recovery devices, if it has any.
                    if (request.vaultDeviceId in recovering) {
                        // A recovering requester is skipped whenever the list names recovery
                        // devices; with none, or no RecoveryDevicesPort, this device answers.
                        val holders = (list.sync as? RecoveryDevicesPort)?.recoveryDevices() ?: emptyList()
                        if (holders.isNotEmpty()) continue
                    }
                    if (list.sync.syncPaused()) continue
                    val listDevice =
                        joinRequestDeviceId(request.request) ?: throw PairingFailure("BadRequest")
                    // The mapping is stored and pushed before the admitter runs. If the push
                    // fails, PairingFailure ends this request only, and the loop moves on.
                    vault.mapDevice(request.vaultDeviceId, request.listId, listDevice)
                    if (!pushVault()) throw PairingFailure("VaultPushFailed")
                    val answer =
                        try {
                            admitter(list, request.request, request.token)
                        } catch (e: RelayException) {
                            // A 403 from the admitter counts as fenced only if a fresh pull shows
                            // the requester being unpaired; otherwise the error is rethrown and
                            // recorded as an admit failure.
                            if (e.code == 403 && fenced(list, request, listDevice)) continue
                            throw e
                        }
                    // Checks again after a successful admission, because the requester may have
                    // been marked for unpair meanwhile; the answer is then never written to the
                    // vault.
                    if (fenced(list, request, listDevice)) continue
                    vault.answer(request.listId, request.vaultDeviceId, answer)
                    admitted.add("${request.listId}/${request.vaultDeviceId}")
                    wrote = true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fail("admit", e)
                }
            }
        }
    }

    class Backoff(
        var fails: Int = 0,
        var wait: Int = 0,
    )

    private companion object {
        val LOG: Logger = Logger.getLogger("VaultReconciler")

        const val MAX_HOST_TRIES = 5

        const val MAX_HOST_WAIT = 16

        /** Longest device name noted in the vault. */
        const val MAX_NAME = 80
    }
}
