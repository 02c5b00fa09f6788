package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultPort
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.comparisons.maxOf
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.GroupStart
import uniffi.tasks_core.RecoveryUploads
import uniffi.tasks_core.Role
import uniffi.tasks_core.UnpairStatus
import uniffi.tasks_core.VaultDevice

const val RECHECK_STEP = "readmitted"

const val VAULT_GROUP = "vault"

/** Whether [role] is an owner or an admin. */
fun isAdminRole(role: Role?): Boolean = role == Role.OWNER || role == Role.ADMIN

/** Whether a vault record is a device whose unpair has completed. */
fun isUnpaired(device: VaultDevice): Boolean = device.unpair?.unpaired == true

/**
 * The other devices whose record still holds [listId] and has no unpair
 * recorded, whether finished or in progress.
 */
fun holdersOf(listId: String, devices: List<VaultDevice>): List<String> = devices
    .filter { !it.thisDevice && it.unpair == null && (listId in it.holds) }
    .map { it.vaultDeviceId }

/**
 * Unpairs vault devices: the vault group first, then each list. [lists] is read again for every
 * device.
 */
class Unpairer(
    internal val vault: VaultPort,
    private val lists: () -> List<OpenList>,
    internal val relay: RevokePort,
    private val recoveryPass: suspend () -> Unit = {},
    private val account: UnpairAccount? = null,
    private val flush: suspend (listId: String?) -> Boolean,
) {
    // Serializes start and continueAll so that unpair runs never overlap.
    private val lock = Mutex()
    private val _report = MutableStateFlow(UnpairReport())
    val report: StateFlow<UnpairReport> = _report.asStateFlow()

    suspend fun start(vaultDeviceId: String): Boolean = lock.withLock {
        val me =
            try {
                vault.syncInfo().deviceId
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Replaces the whole previous report, because nothing was started for this call.
                _report.value = UnpairReport(failures = listOf(UnpairFailure(vaultDeviceId, "start", e.javaClass.simpleName)))
                return@withLock false
            }
        // This device itself is never unpaired through this path.
        if (vaultDeviceId == me) return@withLock false
        try {
            vault.startUnpair(vaultDeviceId)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being recorded as a
            // failed "start" step.
            throw e
        } catch (e: Exception) {
            _report.value = UnpairReport(failures = listOf(UnpairFailure(vaultDeviceId, "start", e.javaClass.simpleName)))
            return@withLock false
        }
        // True only when the run right after starting reports this device as unpaired, even though
        // startUnpair already succeeded.
        run().unpaired.contains(vaultDeviceId)
    }

    /**
     * Unpairs [vaultDeviceId], one of the other devices a recovery found, and then hands its name
     * to [handOn] (the trimmed name, else the id's first 6 chars), whether or not it finished. Both
     * go on when the caller's screen leaves meanwhile, as the recovery record changes under it.
     */
    suspend fun unpairOthers(vaultDeviceId: String, handOn: (name: String) -> Unit): Boolean {
        // A failed lookup means "no name", not a failed unpair.
        val name = (try {
            vault.devices().find { it.vaultDeviceId == vaultDeviceId }?.name?.trim()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        })?.takeIf { it.isNotEmpty() } ?: vaultDeviceId.take(6)
        return withContext(NonCancellable) { start(vaultDeviceId).also { handOn(name) } }
    }

    /**
     * Runs the pending unpair steps while holding the lock, so it cannot run concurrently with
     * another operation, and returns the resulting report.
     */
    suspend fun continueAll(): UnpairReport = lock.withLock { run() }


    private class StepFailed(
        val step: String,
        val error: String,
    ) : Exception(step)

    /** Unpair one list's device row through `Pass.fence`. */
    suspend fun unpairListDevice(
        list: OpenList,
        listDeviceId: String,
    ): Boolean {
        // Held for the whole call so it does not interleave with other unpair passes.
        lock.withLock {
            val pass = Pass()
            try {
                // Resolve the row's vault device id by its list device id, then fence it.
                val subject =
                    vault
                        .devices()
                        .firstOrNull { d -> d.unpair != null && d.lists[list.id] == listDeviceId }
                        ?.vaultDeviceId
                // The subject is null when no unpairing row maps this list device id, and it is
                // still passed to fence.
                return pass.fence(list, listDeviceId, subject)
            } catch (c: CancellationException) {
                // Cancellation is rethrown before the catch-all below so the coroutine still
                // cancels instead of reporting false.
                throw c
            } catch (e: StepFailed) {
                LOG.log(Level.INFO, "list device unpair stopped at ${e.step}: ${e.error}")
                return false
            } catch (e: Exception) {
                // Log the class name only.
                LOG.log(Level.INFO, "list device unpair failed: ${e.javaClass.simpleName}")
                return false
            }
        }
    }

    private suspend fun run(): UnpairReport {
        val pass = Pass()
        val pending =
            try {
                vault.devices().filter { it.unpair != null && !it.thisDevice && !isUnpaired(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Without the device list nothing can be run; publish the failure as the report.
                pass.failures.add(UnpairFailure("", "devices", e.javaClass.simpleName))
                val failed = pass.report()
                _report.value = failed
                return failed
            }
        // With nothing pending, no flush is attempted.
        if (pending.isNotEmpty()) {
            // If the flush cannot complete, fence nothing and record the failure per device.
            if (!safeFlush(null)) {
                pending.forEach {
                    pass.failures.add(
                        UnpairFailure(it.vaultDeviceId, "flush:vault", "FlushFailed"),
                    )
                }
            } else {
                for (device in pending) pass.device(device)
                // Re-derive the blocked rows against a freshly read vault; if that read fails,
                // retry them from the pending snapshot.
                val blockedIds = pass.blocked.map { it.vaultDeviceId }.toSet()
                // Only a partial block is retried: with 3 pending and 1 blocked that row runs
                // again, but if all 3 are blocked none are retried.
                if (blockedIds.isNotEmpty() && blockedIds.size < pending.size) {
                    // Drops the earlier blocked entries for these ids before they go through
                    // pass.device again.
                    pass.blocked.removeAll { it.vaultDeviceId in blockedIds }
                    val fresh =
                        try {
                            vault.devices().filter {
                                it.vaultDeviceId in blockedIds && !isUnpaired(it)
                            }
                        } catch (err: CancellationException) {
                            throw err
                        } catch (err: Exception) {
                            pending.filter { it.vaultDeviceId in blockedIds }
                        }
                    for (device in fresh) pass.device(device)
                }
            }
        }
        // Revocation re-admission, after the flush/fence block.
        try {
            pass.readmitted()
        } catch (e: CancellationException) {
            // Cancellation escapes here too, so a cancelled run never publishes a report.
            throw e
        } catch (e: Exception) {
            pass.failures.add(
                UnpairFailure("", "readmitted", e.javaClass.simpleName),
            )
        }
        // Recovery runs on every path, including a failed flush.
        pass.recovery()
        val next = pass.report()
        _report.value = next
        return next
    }

    /** Flushes one list; any failure other than cancellation counts as not flushed. */
    private suspend fun safeFlush(listId: String?): Boolean =
        try {
            flush(listId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }

    /**
     * One unpair pass, held in memory. It remembers every device/key group it has marked.
     */
    private inner class Pass {
        /** Cached answer of [recovering], read once per pass. */
        private var recoveringHere: Boolean? = null
        var recoveryRotated = false

        val unpaired = mutableListOf<String>()
        val marked = mutableListOf<String>()
        val left = mutableListOf<String>()
        val failures = mutableListOf<UnpairFailure>()
        val blocked = mutableListOf<UnpairBlocked>()
        val unreachable = mutableListOf<String>()
        val unmapped = mutableListOf<String>()
        val revoked = HashSet<String>()
        // Recovery device ids per source that still have to be revoked.
        private val owedRecovery = hashMapOf<String, MutableSet<String>>()
        private val starts = HashMap<String, ULong>()

        fun report(): UnpairReport =
            UnpairReport(unpaired, marked, left, failures, blocked, unreachable, unmapped, recoveryRotated)

        suspend fun recovering(): Boolean {
            // Cached so the vault is asked only once per pass.
            recoveringHere?.let { return it }
            val here: Boolean = step("recovering") { vault.recoveringDevices().isNotEmpty() }
            recoveringHere = here
            return here
        }

        suspend fun recovery() {
            try {
                if (!vault.recoveryRotationDue()) return
                if (recovering()) return
                // With no account the rotation proceeds; with one, only when it still owes.
                if (account != null && !account.owe()) return
                val uploads: RecoveryUploads = vault.createRecovery()
            } catch (e: CancellationException) {
                throw e
            } catch (e: CoreException.VaultUnpairUnfinished) {
                // An unpair still in progress leaves the rotation for a later pass.
                return
            } catch (e: Exception) {
                // An empty list id marks a failure not tied to any list.
                failures += UnpairFailure("", "recovery", e.javaClass.simpleName)
                return
            }
            // Set once the recovery is created, before the keeper pass, so the report shows the
            // rotation even when the keeper or account step fails afterwards.
            recoveryRotated = true
            try {
                recoveryPass()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures += UnpairFailure("", "recovery:keeper", e.javaClass.simpleName)
                // A failed keeper pass leaves the account unswapped.
                return
            }
            swapAccount()
        }

        suspend fun swapAccount() {
            val acct = account ?: return
            val rotated = try {
                acct.swap()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures += UnpairFailure("", "account", e.javaClass.simpleName)
                return
            }
            // Refused does not throw, so it is recorded here as an account failure.
            if (rotated == RotateResult.Refused) failures += UnpairFailure("", "account", "Refused")
        }

        /**
         * True only if the port retired at least one id; those ids become owed for revokeRecovery.
         */
        suspend fun retireRecovery(s: String, sync: SyncPort): Boolean = (sync as? RecoveryDevicesPort)
            ?.let { port -> step("retire:$s") { port.retireRecoveryDevices(null) } }?.takeIf { it.isNotEmpty() }
            ?.also { owedRecovery.getOrPut(s) { hashSetOf() }.addAll(it) } != null

        suspend fun revokeRecovery(s: String, sync: SyncPort) {
            val owed = owedRecovery[s] ?: return
            val port = sync as? RecoveryDevicesPort ?: return
            // Loops over a sorted copy, so removing from owed here is allowed; an id leaves owed
            // only after its revoke step returns, keeping failed ones owed.
            for (id in owed.sorted()) {
                revoke(s, sync, id)
                step("revoke:$s") { port.confirmRevoked(id) }
                owed.remove(id)
            }
        }

        suspend fun settleRevokes(s: String, sync: SyncPort) {
            val port = sync as? RecoveryDevicesPort ?: return
            val me = step("status:$s") { sync.syncInfo().deviceId }
            // Pending revocations, leaving out this device itself.
            val surplus = step("pending:$s") { port.pendingRevokes() }.filter { it != me }
            for (id in surplus) {
                revoke(s, sync, id)
                step("revoke:$s") { port.confirmRevoked(id) }
            }
        }

        suspend fun device(device: VaultDevice) {
            val vaultDeviceId = device.vaultDeviceId

            // Steps finished or found unreachable in an earlier pass are skipped.
            val done = (device.unpair?.done.orEmpty() + device.unpair?.unreachable.orEmpty()).toMutableSet()
            // Cleared first so that started marks from the previous device never carry over to
            // this one.
            starts.clear()
            starts.putAll(device.unpair?.started.orEmpty())

            try {
                // The vault's own group comes first; without it nothing else proceeds.
                if ("vault" !in done) {
                    // The vault group runs with no target and epoch 1. If it does not finish, the
                    // device ends this pass with no outcome recorded.
                    if (!group(device, "vault", vault as UnpairPort, vault as SyncPort, vaultDeviceId, null, 1UL)) return
                    done += "vault"
                }
                val recorded = step("lists") { vault.vaultLists() }
                // Newest epoch per list, 1 when none is recorded.
                val epochs = recorded.associate { it.listId to (it.epochs.keys.maxOrNull() ?: 1UL) }
                // Lists recorded in the vault and lists the device holds, in sorted id order. A
                // list in both appears once.
                val listIds = (epochs.keys + device.lists.keys).toSortedSet()
                val vaults = lists().associateBy { it.id }
                val everyone = step("devices") { vault.devices() }
                for (listId in listIds) {
                    if (listId in done) continue
                    // A list the recovery has cut off is no longer handled as open.
                    val list = vaults[listId]?.takeUnless { recovering() && cutOff(it, everyone) }
                    val port = list?.sync as? UnpairPort
                    if (list != null && port != null) {
                        // A paused list, or one whose group does not finish, stays out of done, so
                        // the device is not unpaired this pass.
                        if (step("paused:$listId") { list.sync.syncPaused() }) {
                            left += "$vaultDeviceId/$listId"
                        } else {
                            val target = device.lists[listId]
                            if (group(device, listId, port, list.sync, target, list, epochs[listId] ?: 1UL, everyone)) {
                                done += listId
                            }
                        }
                        continue
                    }
                    // Without a port: a list no device holds waits for a pending recovery,
                    // otherwise it is marked unreachable.
                    when {
                        holdersOf(listId, everyone).isEmpty() && pendingRecovery(listId) ->
                            left += "$vaultDeviceId/$listId"
                        holdersOf(listId, everyone).isEmpty() -> {
                            step("unreachable:$listId") { vault.markGroupUnreachable(vaultDeviceId, listId) }
                            unreachable += "$vaultDeviceId/$listId"
                            done += listId
                            flushed("mark-flush:$listId", null)
                        }
                        else -> left += "$vaultDeviceId/$listId"
                    }
                }

                // The device is unpaired only once the vault and every list are done.
                if ("vault" in done && listIds.all { it in done }) {
                    unpaired += vaultDeviceId
                }
            } catch (stalled: StepFailed) {
                failures += UnpairFailure(
                    vaultDeviceId = vaultDeviceId,
                    step = stalled.step,
                    error = stalled.error,
                )
                LOG.log(Level.INFO, "unpair stopped at ${stalled.step}: ${stalled.error}")
            } catch (blockedRemoval: CoreException.DevicesNotReady) {
                // Recorded as blocked with the device ids the error carries, not as a failure.
                blocked += UnpairBlocked(vaultDeviceId, blockedRemoval.deviceIds)
            }
        }

        /**
         * Seeds recovery for [listId] while recovering. True when the seed step produced a result.
         */
        suspend fun pendingRecovery(listId: String): Boolean {
            if (!recovering()) return false
            return step("seed:$listId") { vault.listRecoverySeed(listId) } != null
        }

        /**
         * True when the list's sync port reports it removed, or the vault cut-off check yields a
         * result. Any other failure counts as not cut off; cancellation is passed on.
         */
        suspend fun cutOff(list: OpenList, devices: List<VaultDevice>): Boolean =
            try {
                // The vault check runs only when the port does not already report the list
                // removed.
                list.sync.removed() || vaultCutOff(list, devices) != null
            } catch (err: CancellationException) {
                // CancellationException is itself an Exception, so it must be rethrown here or the
                // catch below would swallow coroutine cancellation.
                throw err
            } catch (err: Exception) {
                false
            }

        suspend fun group(
            device: VaultDevice,
            name: String,
            port: UnpairPort,
            sync: SyncPort,
            target: String?,
            list: OpenList?,
            vaultEpoch: ULong,
            devices: List<VaultDevice> = emptyList(),
        ): Boolean {
            // Retries the whole group up to four times.
            for (i in 0 until 4) {
                // Attempts run back to back with no pause, and the first success ends the loop.
                if (groupOnce(device, name, port, sync, target, list, vaultEpoch, devices)) return true
            }
            return false
        }


        /**
         * Unpairs one key group of [device] and marks it. Returns false when the group's path fails, in
         * which case nothing is recorded or marked for it.
         */
        suspend fun groupOnce(
            device: VaultDevice,
            key: String,
            port: UnpairPort,
            sync: SyncPort,
            target: String?,
            list: OpenList?,
            vaultEpoch: ULong,
            devices: List<VaultDevice>,
        ): Boolean {
            val listId = list?.id
            flushed("flush:$key", listId)
            val status: UnpairStatus = step("status:$key") { port.unpairStatus(target ?: NO_DEVICE) }
            // Built lazily, so the pending devices are read from marked when a path calls it, not
            // now; this device is always left out.
            val before: suspend () -> Unit = {
                val pending = devices.filter { it != device && "${it.vaultDeviceId}/$key" !in marked }
                if (target != null && list != null) unpairUnmapped(device, key, port, sync, target, pending)

            }
            val ok = if (target == null || status.neverAdded) {
                // No start to continue from: the group is already settled.
                val opCount = start(device, key, status, vaultEpoch) ?: return true
                neverAddedPath(key, port, sync, target, listId, status, opCount, before)
            } else {
                fullPath(key, port, sync, target, listId, status, before, true)
            }
            if (!ok) return false
            if (list != null) {
                step("record:$key") { vault.recordList(list) }
            }
            // Only the full path, which has a target, gets a revoked mark.
            if (list != null && target != null && !status.neverAdded) {
                step("revoked-mark:$key") { vault.markRevoked(device.vaultDeviceId, key, target) }
            }
            step("mark:$key") { vault.markGroupDone(device.vaultDeviceId, key) }
            // Added only after the mark step, so later groups in this pass drop this device/key
            // from their pending list.
            marked += "${device.vaultDeviceId}/$key"
            flushed("mark-flush:$key", null)
            return true
        }

        suspend fun fullPath(
            peer: String,
            port: UnpairPort,
            sync: SyncPort,
            target: String,
            listId: String?,
            initial: UnpairStatus,
            beforeRotate: suspend () -> Unit = {},
            hasRecovery: Boolean = false,
        ): Boolean {
            var status = initial
            val iShare = admin(peer, port, listId)
            val available = step("status:$peer") { port.activeDeviceIds() }
            // A target the relay no longer lists skips the relay unpair and flush.
            if (target in available) {
                step("unpair:$peer") { port.unpairDevice(target) }
                if (hasRecovery) retireRecovery(peer, sync)
                flushed("unpair-flush:$peer", listId)
            }
            revoke(peer, sync, target)
            // Withdraw the recovery grant as well before checking the relay status.
            if (hasRecovery) revokeRecovery(peer, sync)
            if (!status.unpairedOnRelay) {
                status = step("status:$peer") { port.unpairStatus(target) }
            }
            if (iShare) {
                // Rotate only once the relay reports the unpair and neither a rotation nor a
                // pending one exists.
                if (
                    status.unpairedOnRelay &&
                    !status.rotatedOnRelay &&
                    !status.rotationPending
                ) {
                    beforeRotate()
                    rotate(peer, port, listId)
                    // Re-read the status so the return value reflects the rotation just made.
                    status = step("status:$peer") { port.unpairStatus(target) }
                }
                return status.unpairedOnRelay &&
                    "$target/$peer" in revoked &&
                    status.rotatedOnRelay
            } else if (status.unpairedOnRelay && "$target/$peer" in revoked) {
                // A non-admin settles its own revokes once the relay confirms the unpair.
                settleRevokes(peer, sync)
                return true
            }
            // False means the unpair is not yet settled.
            return false
        }

        suspend fun start(
            device: VaultDevice,
            peer: String,
            initial: UnpairStatus,
            vaultEpoch: ULong,
        ): ULong? {
            // Each peer gets at most one epoch start per pass; later calls reuse the cached epoch
            // instead of holding a new one.
            starts[peer]?.let { return it }
            // Start from whichever epoch is newer, e.g. relay 4 and vault 6 give 6.
            val epoch = maxOf(initial.epochOnRelay, vaultEpoch)
            return when (val start = step("start:$peer") { vault.startGroup(device.vaultDeviceId, peer, epoch) }) {
                is GroupStart.Started -> start.epoch.also { starts[peer] = it }
                // Done yields null and caches nothing for this peer.
                GroupStart.Done -> null
            }
        }

        /**
         * Completes a never-added delete. The target is revoked first. As admin, the group is
         * rotated when the relay epoch has not moved past [l] and no rotation is pending;
         * otherwise the revoke is flushed and the status re-read. Without admin rights the
         * recovery entries are retired and revoked, flushed and the revokes settled.
         */
        suspend fun neverAddedPath(
            s: String,
            port: UnpairPort,
            sync: SyncPort,
            target: String?,
            listId: String?,
            initial: UnpairStatus,
            l: ULong,
            beforeRotate: suspend () -> Unit = {},
        ): Boolean {
            if (target != null) revoke(s, sync, target)
            var status = initial
            return if (admin(s, port, listId)) {
                // An epoch already past l or a pending rotation skips rotating; with no target,
                // status stays initial.
                if (status.epochOnRelay > l || status.rotationPending) {
                    if (target != null) {
                        flushed("revoke-flush:$s", listId)
                        status = step("status:$s") { port.unpairStatus(target) }
                    }
                } else {
                    beforeRotate()
                    rotate(s, port, listId)
                    status = step("status:$s") { port.unpairStatus(target ?: NO_DEVICE) }
                }
                // Success rests on the re-read status: never-added, relay epoch past l, and the
                // target's revoke recorded.
                status.neverAdded && status.epochOnRelay > l &&
                    (target == null || "$target/$s" in revoked)
            } else {
                if (retireRecovery(s, sync)) flushed("retire-flush:$s", listId)
                revokeRecovery(s, sync)
                flushed("revoke-flush:$s", listId)
                settleRevokes(s, sync)
                // The group status is never consulted here.
                return target == null || "$target/$s" in revoked
            }
        }

        /**
         * Flushes the list and checks its unpair status, up to four passes. Once the add is
         * confirmed it is recorded and, if a vault device is given, that device is marked revoked.
         * Returns false when the list has no unpair port or no pass settles it.
         */
        suspend fun fence(
            list: OpenList,
            target: String,
            vaultDeviceId: String?,
        ): Boolean {
            // A list whose sync is not an UnpairPort fails at once, with no flush or pass.
            val sync = list.sync as? UnpairPort ?: return false
            repeat(4) {
                // Each pass flushes before reading status, so the status reflects what was just
                // pushed.
                flushed("flush:${list.id}", list.id)
                val status = step("status:${list.id}") { sync.unpairStatus(target) }
                // A list that was never added has nothing to fence.
                if (status.neverAdded) return true
                // Run the add ourselves; on failure try another pass.
                if (fullPath(list.id, sync, list.sync, target, list.id, status)) {
                    step("record:${list.id}") { vault.recordList(list) }
                    // Without a vault device id, only the add is recorded.
                    if (vaultDeviceId != null) {
                        step("revoked-mark:${list.id}") {
                            vault.markRevoked(vaultDeviceId, list.id, target)
                        }
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Re-checks every list whose unpair is done and fences the removed
         * device's key again wherever it may have been readmitted.
         * Problems are collected in [failures].
         */
        suspend fun readmitted() {
            val devices = try {
                vault.devices()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // If the vault cannot be read, one failure with an empty device id is recorded and
                // no list is checked.
                failures += UnpairFailure("", "readmitted", e.javaClass.simpleName)
                return
            }
            val openLists = lists().associateBy { it.id }
            devices.forEach { device ->
                if (device.thisDevice) return@forEach
                val unpair = device.unpair ?: return@forEach
                // Sorting by list id gives the same re-check order on every pass.
                device.lists.toSortedMap().forEach { (listId, keyId) ->
                    if (listId !in unpair.done) return@forEach
                    // Lists that are not open here, or whose sync has no unpair support, are
                    // skipped without a failure.
                    val list = openLists[listId] ?: return@forEach
                    val port = list.sync as? UnpairPort ?: return@forEach
                    try {
                        val st = port.unpairStatus(keyId!!)
                        if (st.neverAdded) return@forEach  // the key was never added
                        val alreadyRevoked = keyId in (unpair.revoked[listId] ?: emptyList())
                        // Rotation is left only when the relay has not rotated and this device
                        // holds an admin role.
                        val nothingToRotate = st.rotatedOnRelay || !isAdminRole(port.myRole())
                        // already revoked and unpaired, and no rotation this device could still do
                        if (alreadyRevoked && st.unpairedOnRelay && nothingToRotate) {
                            return@forEach
                        }
                        // A false result is recorded, and the remaining lists are still checked.
                        if (!fence(list, keyId, device.vaultDeviceId)) {
                            failures += UnpairFailure(
                                device.vaultDeviceId, "readmitted:$listId", "Unfinished")
                        }
                    } catch (e: StepFailed) {
                        failures += UnpairFailure(
                            device.vaultDeviceId, "readmitted:${e.step}", e.error)
                        LOG.log(Level.INFO, "re-check stopped at ${e.step}: ${e.error}")
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        failures += UnpairFailure(
                            device.vaultDeviceId, "readmitted:$listId", e.javaClass.simpleName)
                    }
                }
            }
        }

		/** Runs [block]; any failure other than cancellation becomes a [StepFailed] named [name]. */
		suspend fun <T> step(name: String, block: suspend () -> T): T =
			try {
				block()
			} catch (e: CancellationException) {
				// Rethrown first so coroutine cancellation is never reported as a failed step.
				throw e
			} catch (e: Exception) {
				// Only the class name is kept; the exception message and payload are dropped.
				throw StepFailed(name, e::class.java.simpleName)
			}

		/**
		 * Unpairs and key-revokes every member of [list] that is neither this device, nor [target],
		 * nor mapped to the list by another device that is not itself being unpaired.
		 */
		suspend fun unpairUnmapped(
			remote: VaultDevice,
			list: String,
			port: UnpairPort,
			sync: SyncPort,
			target: String,
			devices: List<VaultDevice>,
		) {
			val me = step("status:$list") { sync.syncInfo().deviceId }
			val kept = devices
				.filter { !it.thisDevice && it.unpair == null }
				.mapNotNull { it.lists[list] }
				.toSet()
			val stray = step("members:$list") { port.ownMemberDeviceIds() }
			// Sorted so members are processed in a fixed order across runs.
			for (member in stray.filter { it != me && it != target && it !in kept }.sorted()) {
				step("unpair:$list") { port.unpairDevice(member) }
				// If revocation throws, the member stays unpaired but is not added to unmapped.
				revoke(list, sync, member)
				unmapped += "${remote.vaultDeviceId}/$list/$member"
			}
		}

		/** Whether this device holds an admin role; always true when there is no [listId]. */
		suspend fun admin(list: String, port: UnpairPort, listId: String?): Boolean =
			if (listId == null) {
				true
			} else {
				isAdminRole(step("role:$list") { port.myRole() })
			}

		/** Key-revokes [target] and records it as revoked for [list]. */
		suspend fun revoke(list: String, sync: SyncPort, target: String) {
			step("revoke:$list") { relay.revoke(sync, target) }

			revoked += "$target/$list"
		}

		suspend fun rotate(list: String, port: UnpairPort, listId: String?) {
			try {
				port.rotateKeys()
			} catch (e: CancellationException) {
				throw e
			} catch (e: CoreException.DevicesNotReady) {
				// Without a list id, DevicesNotReady escapes unwrapped, so callers see the typed
				// error instead of a StepFailed.
				if (listId == null) throw e
				throw StepFailed("rotate:$list", e::class.java.simpleName)
			} catch (e: Exception) {
				throw StepFailed("rotate:$list", e::class.java.simpleName)
			}
			// Runs only after rotation succeeded.
			flushed("rotate-flush:$list", listId)
		}

		suspend fun flushed(step: String, listId: String?) {
			// A false flush result becomes a failure named by the caller's step.
			if (!safeFlush(listId)) throw StepFailed(step, "FlushFailed")
		}
    }

    companion object {
        const val ACCOUNT_STEP = "account"
        const val ECHO_TRIES = 4
        const val RECOVERY_STEP = "recovery"
        internal val NO_DEVICE = "0".repeat(32)
        private val LOG = Logger.getLogger("Unpairer")
    }
}
