/*
 * Runs serialized maintenance passes that keep a vault's recovery setup in line with its relay and
 * with each open list's recovery device group. Each call to pass builds a fresh Pass, which
 * creates recovery after a vault pull, enrols this device in the vault group and then in each
 * managed list group, retires other devices and revokes their grants, uploads stale blobs, and
 * then deletes retired or stale relay blobs. The registered, reached and unrevoked collections
 * outlive a pass and are only touched under the mutex, so later passes can skip repeated
 * registrations and flushes and can retry pending revokes. Step failures are collected as strings
 * in the returned KeeperReport rather than thrown; only cancellation propagates.
 */
package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.VaultPort
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.RecoveryRegistration
import uniffi.tasks_core.RecoverySeed
import uniffi.tasks_core.Upload
import uniffi.tasks_core.UploadedBlob

/**
 * Keeps a vault's recovery state converged with its relays. Passes are serialized by a mutex.
 */
class RecoveryKeeper(
    val vault: VaultPort,
    private val lists: () -> List<OpenList>,
    private val relay: RecoveryRelay,
    private val register: suspend (OpenList?, RecoveryRegistration) -> Unit,
    private val revoke: suspend (OpenList?, String) -> Unit,
    private val flush: suspend (OpenList?) -> Boolean,
    private val mayCreate: suspend () -> Boolean = { true },
    private val mayDelete: suspend () -> Boolean = { true },
) {
    // Held for a whole pass, so two concurrent callers never interleave their steps or their
    // changes to the shared sets below.
    private val lock = Mutex()

    /** Group/device keys already passed to [register] in this process. */
    private val registered = HashSet<String>()
    /** Group/device keys whose flush has succeeded. */
    private val reached = HashSet<String>()
    /** Retired identities whose grant must still be revoked, keyed by list id (null for the vault). */
    private val unrevoked = HashMap<String?, MutableSet<String>>()

    // A new Pass per call starts its report counters at zero, while the process-wide sets above
    // carry over between calls.
    suspend fun pass(vaultPulled: Boolean): KeeperReport = lock.withLock { Pass().run(vaultPulled) }

    // Holds one pass's report; failures entries take the form step:ExceptionSimpleName, for
    // example uploads:IOException when no relay token exists.
    private inner class Pass {
        var created = false
        var deleted = 0
        var uploaded = 0
        val registeredNow = mutableListOf<String>()
        val retired = mutableListOf<String>()
        val revoked = mutableListOf<String>()
        val failures = mutableListOf<String>()

        suspend fun run(vaultPulled: Boolean): KeeperReport {
            // If syncInfo itself throws, the pass is treated as unconfigured and returns a report
            // whose only failure is the syncInfo entry.
            val configured = try {
                vault.syncInfo().configured
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                fail("syncInfo", e)
                false
            }
            if (configured) {
                step("create") { create(vaultPulled) }
                step("identities") { identities() }
                // Deletes are skipped when the uploads step reported a failure.
                val ok = failures.size
                step("uploads") { uploads() }
                if (failures.size == ok) step("deletes") { deletes() }
            }
            return KeeperReport(created, registeredNow, retired, revoked, uploaded, deleted, failures)
        }

        /**
         * Turns any non-cancellation exception from a step into a failure entry named after the
         * step, and the pass continues with the next step.
         */
        suspend fun step(name: String, block: suspend () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                fail(name, e)
            }
        }

        fun fail(name: String, error: String) {
            failures.add("$name:$error")
            // No ciphertext-bearing detail: exception types only.
            LOG.log(Level.INFO, "recovery keeper $name failed: $error")
        }

        fun fail(name: String, e: Exception) = fail(name, e::class.java.simpleName)

        suspend fun create(vaultPulled: Boolean) {
            // Only after a vault pull.
            if (!vaultPulled || vault.recovery() != null) return
            if (!mayCreate()) return
            // Any other exception from createRecovery reaches step and is recorded as
            // create:<type>, while an unfinished vault unpair leaves no failure entry.
            try {
                vault.createRecovery()
                created = true
            } catch (e: CoreException.VaultUnpairUnfinished) {
                // Skipped while a vault unpair is unfinished.
            }
        }

        suspend fun identities() {
            // Without a vault seed nothing is enrolled, and if the vault group cannot be brought
            // up to date, no list group is processed in this pass.
            val seed = vault.recoverySeed() ?: return
            if (!group(null, vault as RecoveryDevicesPort, seed) { vault.recoverySeed() }) return
            // Only lists the vault tracks and has not marked removed count as managed.
            val managed = vault.vaultLists().filter { !it.removed }.mapTo(HashSet()) { it.listId }
            // Sorting by id gives a stable processing order; an exception for one list is recorded
            // as identity/<id> and the loop moves on.
            for (list in lists().sortedBy { it.id }) {
                try {
                    if (list.id !in managed) continue
                    val port = list.sync as? RecoveryDevicesPort ?: continue
                    // Skip unconfigured, removed and paused lists.
                    if (!list.sync.syncInfo().configured ||
                        list.sync.removed() ||
                        list.sync.syncPaused()
                    ) {
                        continue
                    }
                    val listSeed = vault.listRecoverySeed(list.id) ?: continue
                    // The callback rereads the list seed so retire can check whether it changed
                    // meanwhile.
                    group(list, port, listSeed) { vault.listRecoverySeed(list.id) }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    fail("identity/${list.id}", e)
                }
            }
        }

        /**
         * Adds this device to one group's recovery devices, then retires the other devices and
         * revokes pending grants. Returns false when the group could not be brought up to date.
         */
        suspend fun group(
            list: OpenList?,
            port: RecoveryDevicesPort,
            seed: RecoverySeed,
            current: suspend () -> RecoverySeed?,
        ): Boolean {
            // The vault group is named vault in failure and report strings; list groups use the
            // list id.
            val group = list?.id ?: "vault"
            val devices = try {
                port.recoveryDevices()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                fail("devices/$group", e)
                return false
            }
            if (seed.deviceId !in devices) {
                // The vault is flushed before a new device is added.
                if (!safeFlush(null)) {
                    fail("flush/vault", UNREACHED)
                    return false
                }
            }
            val registration = try {
                // Called on every pass, even when the device is already listed; its result is used
                // only when the key has not been registered yet.
                port.addRecoveryDevice(seed)
            } catch (e: CoreException.RecoveryRetired) {
                // This device has been retired from the group.
                return false
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                fail("add/$group", e)
                return false
            }
            // Each device is registered once per process.
            val key = "$group/${seed.deviceId}"
            if (key !in registered) {
                try {
                    register(list, registration)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    fail("register/$group", e)
                    return false
                }
                // The key is recorded only after register succeeds, so a failed register is tried
                // again on the next pass.
                registered += key
                registeredNow.add(group)
            }
            // Devices are read again after adding, so this list reflects the add.
            val otherDevices = try {
                port.recoveryDevices().filter { it != seed.deviceId }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                fail("devices/$group", e)
                return false
            }

            // Example: on a first pass the device is missing, so the group is flushed and the key
            // marked reached; on a later pass with the device present, no other devices and the
            // key reached, that flush is skipped.
            val convergedBefore = seed.deviceId in devices && otherDevices.isEmpty()
            if (!convergedBefore || key !in reached) {
                if (!safeFlush(list)) {
                    fail("flush/$group", UNREACHED)
                    return false
                }
            }
            reached += key
            if (otherDevices.isNotEmpty()) retire(list, port, seed, current)
            // Runs even when there are no other devices, so grants left from earlier passes or
            // failed revokes are retried.
            revokePending(list, port)
            return true
        }

        /**
         * Retires the other recovery devices, provided [current] still returns this device's seed.
         */
        suspend fun retire(
            list: OpenList?,
            port: RecoveryDevicesPort,
            seed: RecoverySeed,
            current: suspend () -> RecoverySeed?,
        ) {
            val group = list?.id ?: "vault"
            try {
                // For a list group the vault is flushed first, and a failed vault flush stops
                // retirement for this pass.
                if (list != null && !safeFlush(null)) {
                    fail("flush/vault", UNREACHED)
                    return
                }
                // If the seed has changed or disappeared since the pass began, retiring is skipped
                // without a failure entry.
                if (current()?.deviceId != seed.deviceId) return
                val gone = port.retireRecoveryDevices(seed.deviceId)
                retired.addAll(gone.map { "$group/$it" })
                // Retired ids are queued in unrevoked under the list id, or null for the vault, so
                // their grants are revoked in this or a later pass.
                if (gone.isNotEmpty()) unrevoked.getOrPut(list?.id) { HashSet() }.addAll(gone)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                fail("retire/$group", e)
                return
            }
            revokePending(list, port)
            // A failed final flush is reported but does not undo the retirement.
            if (!safeFlush(list)) fail("flush/$group", UNREACHED)
        }

        suspend fun revokePending(list: OpenList?, port: RecoveryDevicesPort) {
            val group = list?.id ?: "vault"
            // This is the set object stored in unrevoked, so removals below update the map
            // directly.
            val removed = unrevoked[list?.id]
            // This device's own id is dropped from the relay's pending revokes; merging with the
            // queued ids into a sorted set removes duplicates and fixes the order.
            val pending = try {
                val sync = list?.sync ?: vault as SyncPort
                val self = sync.syncInfo().deviceId
                (port.pendingRevokes().filter { it != self } + removed.orEmpty()).toSortedSet()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                fail("revoke/$group", e)
                return
            }
            for (identity in pending) {
                try {
                    revoke(list, identity)
                    // confirmRevoked runs only after a successful revoke, so an identity whose
                    // revoke throws stays queued for the next pass.
                    port.confirmRevoked(identity)
                    removed?.remove(identity)
                    revoked.add("$group/$identity")
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    fail("revoke/$group", e)
                }
            }
            // An emptied set is dropped so the map keeps no empty entries.
            if (removed != null && removed.isEmpty()) unrevoked.remove(list?.id)
        }

        /**
         * Returns false both for a false result and for a non-cancellation exception; callers
         * record the Unreached failure themselves.
         */
        suspend fun safeFlush(list: OpenList?): Boolean =
            try {
                flush(list)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                false
            }

        suspend fun credentials(): Pair<String, String> {
            // A missing group id or relay token surfaces as an IOException, which step records
            // under the calling step's name.
            val group = vault.syncInfo().groupId ?: throw IOException("no relay group")
            val token = vault.relayToken() ?: throw IOException("no relay token")
            return group to token
        }

        suspend fun uploads() {
            put(vault.recoveryStale().reupload)
        }

        /** Uploads the blobs and records only those the relay accepted. */
        suspend fun put(blobs: List<Upload>) {
            // Returning before credentials means an empty list needs no relay group or token.
            if (blobs.isEmpty()) return
            val (group, token) = credentials()
            // Each failed blob is recorded as upload:<type> and left out of the recorded blobs.
            val done = blobs.filter { blob ->
                try {
                    relay.putRecovery(group, token, blob.locator, blob.bytes)
                    true
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    fail("upload", e)
                    false
                }
            }
            if (done.isEmpty()) return
            uploaded += done.size
            // Merging keeps the existing order and overwrites tags by locator; for example records
            // a→1, b→2 with uploads b→3, c→4 become a→1, b→3, c→4.
            val recorded = vault.uploadedBlobs().associateTo(LinkedHashMap()) { it.locator to it.tag }
            for (blob in done) recorded[blob.locator] = blob.tag
            vault.setUploadedBlobs(recorded.map { (locator, tag) -> UploadedBlob(locator, tag) })
        }

        suspend fun deletes() {
            if (!mayDelete()) return
            // Repeated retired locators are dropped before they are deleted or reported.
            val retired = vault.retiredLocators().distinct()
            val stale = vault.recoveryStale().delete
            // With nothing to delete, credentials are never fetched.
            if (retired.isEmpty() && stale.isEmpty()) return
            val (group, token) = credentials()
            // Locators deleted or failed in this pass, so each is tried at most once.
            val gone = HashSet<String>()
            val failed = HashSet<String>()
            suspend fun delete(locator: String): Boolean {
                if (locator in gone) return true
                if (locator in failed) return false
                return try {
                    relay.deleteRecovery(group, token, locator)
                    gone += locator
                    deleted++
                    true
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    failed += locator
                    fail("delete", e)
                    false
                }
            }
            // Only retired locators deleted successfully are passed to retiredDeleted, and the
            // call is skipped when none succeeded.
            buildList {
                for (locator in retired) if (delete(locator)) add(locator)
            }
                .takeIf { it.isNotEmpty() }
                ?.let { vault.retiredDeleted(it) }
            // A stale blob whose locator was already deleted as retired counts as deleted here
            // without a second relay call.
            buildList {
                for (blob in stale) if (delete(blob.locator)) add(blob)
            }
                .takeIf { it.isNotEmpty() }
                ?.let { vault.staleDeleted(it) }
            // Keep only records of the live phrase and password uploads and of stale blobs not yet deleted.
            val uploads = vault.recoveryUploads()
            val live = listOfNotNull(uploads?.phrase, uploads?.password).mapTo(HashSet()) { it.locator }
            // Stale blobs whose delete failed keep their records.
            val stale2 = stale.filterNot { it.locator in gone }.toSet()
            val recorded = vault.uploadedBlobs()
            val forgotten = recorded.filter { it.locator in live || it in stale2 }
            // The pruned list is written before the put below, whose merge reads uploadedBlobs
            // again and appends the re-uploaded records.
            if (forgotten != recorded) vault.setUploadedBlobs(forgotten)
            // Re-upload a live phrase or password whose locator was just deleted.
            put(
                listOfNotNull(uploads?.phrase, uploads?.password).filter { it.locator in gone },
            )
        }
    }

    // UNREACHED makes a failed flush appear as flush/<group>:Unreached in the report.
    private companion object {
        /** Failure text for a flush that did not succeed. */
        const val UNREACHED = "Unreached"

        val LOG: Logger = Logger.getLogger("RecoveryKeeper")
    }
}
