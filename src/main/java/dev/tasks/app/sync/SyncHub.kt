package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Retry delays for setup stay between 1 s and 60 s.
 */
const val SETUP_FIRST_RETRY_MS = 1_000L
const val SETUP_MAX_RETRY_MS = 60_000L
const val FOLLOW_UP_PASS_MS = 3_000L

/**
 * Pairing-watcher cadence: poll every [PAIRING_WATCH_FAST_MS] for the first
 * [PAIRING_WATCH_FAST_FOR_MS], then every [PAIRING_WATCH_SLOW_MS].
 */
const val PAIRING_WATCH_FAST_MS = 3_000L
const val PAIRING_WATCH_SLOW_MS = 60_000L
/**
 * With these values the fast phase lasts 10 minutes, i.e. 600_000 / 3_000 = 200 polls before
 * dropping to one per minute.
 */
const val PAIRING_WATCH_FAST_FOR_MS = 600_000L


/**
 * Connects the app to its lists' [SyncPort]s. It follows the open lists and gives every list whose
 * sync is configured one running [SyncClient]; when a list's port changes or the list is no longer
 * open, its client is stopped or replaced. The vault, when there is one, gets a client of its own.
 *
 * Nothing runs until [start] is called. [stop] tears every client down and ends the supervision;
 * [recheck] asks the running hub to look at the lists again.
 */
class SyncHub(
    private val scope: CoroutineScope,
    internal val lists: StateFlow<List<OpenList>>,
    private val clientFactory: (OpenList) -> SyncClient,
    internal val onApplied: suspend (String) -> Unit,
    /** The vault's port; null when there is no vault to sync. */
    private val vault: SyncPort? = null,
    private val vaultClientFactory: (SyncPort) -> SyncClient = { port -> SyncClient(port, productionRelayFactory(port), scope) },
    /** The pass run after the vault has been pushed, under [passLock]. */
    reconcile: suspend () -> Unit = {},
    /** Picks up invites for the open lists. */
    internal val invites: suspend (List<OpenList>) -> Unit = {},
    /** Resumes invite joins that were left unfinished. */
    internal val resumeJoins: suspend () -> Unit = {},
    /** Handles removals for the open lists. */
    internal val removals: suspend (List<OpenList>) -> Unit = {},
    /** Takes up authority changes for the open lists. */
    internal val authority: suspend (List<OpenList>) -> Unit = {},
    /** Answers pairing requests waiting at the vault. */
    internal val vaultPairings: suspend () -> Unit = {},
    /** The ids of the pairing requests currently waiting. */
    internal val vaultPairingIds: suspend () -> Set<String> = { emptySet() },
    /** Whether another pass is wanted shortly after this one. */
    private val again: () -> Boolean = { false },
    /** Sets up sync for a list whose sync is not configured; null when that is not available. */
    private val groupSetup: (suspend (OpenList) -> Boolean)? = null,
    /** Whether this device may create a group; asked before each setup attempt. */
    private val mayCreateGroups: suspend () -> Boolean = { false },
    /** Whether the hub may run at all. */
    private val mayStart: () -> Boolean = { true },
) : LocalChangeSink, VaultRecovering {

    /** A connection and the port it serves -- kept together so a changed port is noticed and redone. */
    private class Entry(val port: SyncPort, val client: SyncClient, val watch: Job)

    // Named apart from the private reconcile(all) that follows the open lists; this is the
    // caller's pass and always runs under passLock.
    private val pass = reconcile

    // Guards entries, held, vaultEntry, job, followUp and setupJobs. It is a plain monitor, so it
    // is never held across a suspension: every push, stop-and-wait or port call happens after the
    // lock is let go.
    private val lock = Any()
    private val entries = HashMap<String, Entry>()

    /** Lists whose clients a caller is replacing right now -- see [replacingList]. */
    private val held = HashSet<String>()

    /** Keeps two reconciliations from running at once. */
    private val reconcileLock = Mutex()

    internal val _statuses = MutableStateFlow<Map<String, SyncStatus>>(emptyMap())
    /** What each running client reports. */
    val statuses: StateFlow<Map<String, SyncStatus>> = _statuses.asStateFlow()

    internal val _vaultStatus = MutableStateFlow<SyncStatus>(SyncStatus.Off)
    /** What the vault client reports, apart from the lists'. */
    val vaultStatus: StateFlow<SyncStatus> = _vaultStatus.asStateFlow()

    // Separate from reconcileLock: this one orders vault pushes, passes and vault replacement,
    // while reconcileLock orders only list reconciliation.
    private val passLock = kotlinx.coroutines.sync.Mutex()
    private var followUp: Job? = null

    /** Push the vault's pending changes now; null when the vault has no running client. */
    suspend fun pushVault(): Boolean? {
        val client = synchronized(lock) { vaultEntry }?.client ?: return null
        return client.pushNow()
    }

    /**
     * Stand the running vault client down while [join] replaces the document it syncs. Runs under
     * [passLock], the lock every vault push and pass shares, so a push in flight finishes first; the
     * old client is stopped and waited for before [join] runs, and a [recheck] follows a successful
     * replacement.
     */
    override suspend fun <T> replacingVault(join: suspend () -> T): T {
        return passLock.withLock {
            // Taking and clearing the entry in one locked step means every later lookup finds no
            // vault client.
            val old = synchronized(lock) { vaultHeld = true; vaultEntry.also { vaultEntry = null } }
            try {
                if (old != null) {
                    old.watch.cancel()
                    old.client.stopAndWait()
                    _vaultStatus.value = SyncStatus.Off
                }
                // Only a join that returns normally reaches the recheck below; a throwing join
                // skips it.
                join()
            } finally {
                synchronized(lock) { vaultHeld = false }
            }
        }.also { recheck() }
    }

    /**
     * Start the vault client if needed and push it now; when the push went through, run the pass
     * after it. False when there is no vault client or the push did not go through.
     */
    override suspend fun syncVaultNow(): Boolean {
        return passLock.withLock {
            startVault()
            val vaultClient = synchronized(lock) { vaultEntry }?.client
            // Returning from inside withLock still releases passLock, since withLock is inline.
            if (vaultClient == null || !vaultClient.pushNow()) return false
            try {
                pass()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                LOG.log(Level.WARNING, "vault reconcile failed: ${e.javaClass.simpleName}")
            }
            // Called while still holding passLock; any follow-up it launches waits 3 s and then
            // queues for the lock.
            afterPass()
            true
        }
    }

    /** Start the vault client if needed and push it; false when there is nothing to push through. */
    override suspend fun pullVault(): Boolean {
        startVault()
        // "No running client" (null) is reported the same as a failed push.
        return pushVault() ?: false
    }

    /** Tell the vault's running client there is a local change to send. */
    fun vaultChanged() {
        synchronized(lock) { vaultEntry }?.client?.localChange()
    }

    internal companion object {
        val LOG: Logger = Logger.getLogger("SyncHub")
    }

    /** The vault's own client, kept apart from the lists'. */
    private var vaultEntry: Entry? = null

    /** Whether [replacingVault] is replacing the vault's document right now; guarded by [lock]. */
    private var vaultHeld = false

    /** The supervising collector; every pass and setup the hub launches runs as its child. */
    private var job: Job? = null

    /** The state of each list whose group setup is running. */
    private val _setups = MutableStateFlow<Map<String, SetupState>>(emptyMap())
    val setups: StateFlow<Map<String, SetupState>> = _setups.asStateFlow()
    private val setupJobs = HashMap<String, Job>()

    /** How many group creations are in flight; [awaitNoGroupCreation] waits for none. */
    private val creating = MutableStateFlow(0)

    suspend fun awaitNoGroupCreation() {
        // Returns at once when nothing is being created; otherwise suspends until the count drops
        // back to 0.
        creating.first { it == 0 }
    }

    /** Bumped on every [recheck] and [syncAll]: a failed setup waits for this as well as for its backoff. */
    private val kicks = MutableStateFlow(0)

    /** Start following the open lists and connecting the ones that sync; a no-op if already started or not allowed to start. */
    fun start() {
        synchronized(lock) {
            if (!mayStart()) return
            if (job?.isActive == true) return
            // The collector and everything launched below share this one job, so `stop` cancelling
            // it cancels all of them.
            val supervisor = scope.launch {
                lists.collect { reconcile(it) }
            }
            job = supervisor
            scope.launch(supervisor) {
                startVault()
                runPass()
            }
            scope.launch(supervisor) {
                guarded("invite joins resume") { resumeJoins() }
                guarded("invite pass") { invites(lists.value) }
                guarded("authority pass") { authority(lists.value) }
                guarded("removal pass") { removals(lists.value) }
                guarded("pairing pass") { vaultPairings() }
            }
            scope.launch(supervisor) { watchPairings() }
        }
    }

    /** Stop every connection and forget them. */
    fun stop() {
        synchronized(lock) {
            job?.cancel()
            job = null
            // Copied first because drop removes from entries while the loop walks it.
            entries.keys.toList().forEach(::drop)
            _statuses.value = emptyMap()
            // Forget the setups too, not just their jobs, so no stale state stays published.
            setupJobs.clear()
            _setups.value = emptyMap()
            dropVault()
        }
    }

    /**
     * Look at the current lists again and start anything that now has a sync port. A no-op while
     * stopped: it runs as a child of the supervising job.
     */
    fun recheck() {
        // Bumped even while stopped, so any waiting setup wakes before the running check below.
        kicks.update { it + 1 }
        val current = synchronized(lock) { job?.takeIf { it.isActive } } ?: return
        scope.launch(current) {
            reconcile(lists.value)
            startVault()
            runPass()
            guarded("invite pass") { invites(lists.value) }
            guarded("authority pass") { authority(lists.value) }
            guarded("removal pass") { removals(lists.value) }
            guarded("pairing pass") { vaultPairings() }
        }
    }

    /** Run a background pass, letting anything that goes wrong just leave it until the next one. */
    internal suspend fun guarded(what: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            LOG.log(Level.WARNING, "$what failed: ${e.javaClass.simpleName}")
        }
    }

    /** Run the pass under [passLock], logging a failure, then look whether another one is wanted. */
    internal suspend fun runPass() {
        try {
            passLock.withLock { pass() }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            LOG.log(Level.WARNING, "vault reconcile failed: ${e.javaClass.simpleName}")
        }
        afterPass()
    }

    /**
     * When [again] asks for it, run another pass after a short delay. One follow-up pending at a
     * time, and only while the hub is running.
     */
    private fun afterPass() {
        if (!again()) return
        synchronized(lock) {
            // A stopped hub schedules no follow-up.
            val supervisor = job?.takeIf { it.isActive } ?: return
            if (followUp?.isActive == true) return
            followUp = scope.launch(supervisor) {
                delay(FOLLOW_UP_PASS_MS)
                // Cleared before runPass so the follow-up's own afterPass does not see itself as
                // the pending one and skip the next.
                synchronized(lock) { followUp = null }
                runPass()
            }
        }
    }

    /** Start the vault's client once its sync is configured; a no-op without a vault or with a client already running. */
    private suspend fun startVault() {
        val port = vault ?: return
        // A quick check outside the lock; it is repeated under the lock below because syncInfo
        // suspends in between.
        if (synchronized(lock) { vaultEntry } != null) return
        val configured = try {
            port.syncInfo().configured
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // An answer that cannot be read is read as not configured.
            LOG.log(Level.WARNING, "vault sync info unreadable: ${e.javaClass.simpleName}")
            false
        }
        if (!configured) return
        // A caller cancelled during syncInfo must not start a client.
        coroutineContext.ensureActive()
        synchronized(lock) {
            // A stopped hub or a client started meanwhile leaves nothing to do.
            if (job?.isActive != true || vaultEntry != null || vaultHeld) return
            val client = vaultClientFactory(port)
            // The watcher's collector takes lock before publishing, so it cannot run before
            // vaultEntry is set; early statuses are not lost to the identity check.
            vaultEntry = Entry(port, client, watchVault(client))
            client.start()
        }
    }

    // Launched in scope rather than under job; it ends only when its entry is dropped or replaced.
    private fun watchVault(client: SyncClient): Job = scope.launch {
        // A pull that changed the vault runs a pass, as a new list or a pairing may wait in it.
        val seen = Ref.LongRef().apply { element = client.remoteChanges.value }
        launch { client.remoteChanges.collect(VaultRemoteCollector(seen, this@SyncHub)) }
        client.status.collect { status ->
            synchronized(lock) {
                // Only the current vault client's status is published.
                if (vaultEntry?.client === client) _vaultStatus.value = status
            }
        }
    }

    /**
     * Ask for waiting pairing requests every few seconds. While requests wait, answer them on every
     * beat for the first ten minutes, then once a minute; a new request starts that over.
     */
    private suspend fun watchPairings() {
        var pending = emptySet<String>()
        var waited = 0L
        var sinceLook = 0L
        while (true) {
            delay(PAIRING_WATCH_FAST_MS)
            var now = emptySet<String>()
            // A failed check leaves now empty, which counts as nothing waiting and resets the
            // ten-minute window.
            guarded("pairing check") { now = vaultPairingIds() }
            // Only an id that was not waiting before restarts the window; ids that leave do not.
            if (!pending.containsAll(now)) waited = 0L
            pending = now
            if (now.isEmpty()) {
                waited = 0L
            } else {
                // Measured before the increment: answers come on every 3 s beat while waited is 0
                // to 597 000 (200 beats), then once sinceLook reaches 60 000, i.e. every 20th
                // beat.
                val early = waited < PAIRING_WATCH_FAST_FOR_MS
                waited += PAIRING_WATCH_FAST_MS
                sinceLook += PAIRING_WATCH_FAST_MS
                if (early || sinceLook >= PAIRING_WATCH_SLOW_MS) {
                    guarded("pairing pass") { vaultPairings() }
                    sinceLook = 0L
                }
            }
        }
    }

    /** Stop the vault's client and forget it; called under [lock]. */
    private fun dropVault() {
        val old = vaultEntry ?: return
        vaultEntry = null
        old.watch.cancel()
        // Not waited for, unlike stopAndWait in replacingVault.
        old.client.stop()
        _vaultStatus.value = SyncStatus.Off
    }

    /**
     * Run the replacement of [listId]'s document with the list's client held down: while the id is
     * in [held], [reconcile] does not start a client for it, and the old client is stopped and waited
     * for before [join] runs. A [recheck] follows whether or not the replacement succeeded.
     */
    suspend fun replacingList(listId: String, join: suspend () -> OpenList): OpenList {
        val old = synchronized(lock) {
            // Marking the list held and taking its entry in one step means reconcile either sees
            // the hold or finds no entry to keep.
            held.add(listId)
            entries.remove(listId)
        }
        try {
            if (old != null) {
                old.watch.cancel()
                // The old client must be off the document before it is swapped.
                old.client.stopAndWait()
                _statuses.update { it - listId }
            }
            return join()
        } finally {
            // Runs even when join throws, so the list is never left held and its client gets
            // restarted.
            synchronized(lock) { held.remove(listId) }
            recheck()
        }
    }

    /** Tell the list's running client there is a local change to send. A no-op when it has none. */
    override fun localChange(listId: String) {
        synchronized(lock) { entries[listId] }?.client?.localChange()
    }

    /** Push this list's pending changes now; null when it has no running client. */
    suspend fun pushNow(listId: String): Boolean? {
        val client = synchronized(lock) { entries[listId] }?.client ?: return null
        return client.pushNow()
    }

    /**
     * Why this list's client last failed, or the vault client's for a null id; null when it has not
     * failed or is not running.
     */
    fun lastFailure(listId: String?): Exception? {
        val entry = synchronized(lock) {
            if (listId == null) vaultEntry else entries[listId]
        }
        return entry?.client?.lastFailure
    }

    /** Push this list's pending changes now; null when it has no running client. */
    suspend fun syncNow(listId: String) = pushNow(listId)

    /** Sync everything now, as [syncAll]. */
    suspend fun syncNow() = syncAll()

    /** Push every running client now, the vault's included, leaving the lists that are off alone. */
    suspend fun syncAll() {
        kicks.update { it + 1 }
        // The recheck is launched, not awaited: clients it may start are not in the snapshot
        // pushed below.
        recheck()
        val clients = synchronized(lock) {
            // Snapshotted under the lock and pushed outside it; a failing push is logged and the
            // rest still go.
            entries.values.map { it.client } + listOfNotNull(vaultEntry?.client)
        }
        clients.forEach {
            try {
                it.pushNow()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                LOG.log(Level.WARNING, "sync now failed: ${e.javaClass.simpleName}")
            }
        }
    }

    // Serialised by reconcileLock, so a collector emission and a recheck never interleave their
    // drops and starts.
    internal suspend fun reconcile(all: List<OpenList>) {
        reconcileLock.withLock {
            val nowOpen = all.mapTo(HashSet()) { it.id }
            synchronized(lock) {
                // A list that is no longer open lets go of its connection and of its status alike.
                (entries.keys - nowOpen).forEach(::drop)
                _statuses.update { current -> current.filterKeys { it in nowOpen } }
            }
            _setups.update { current -> current.filterKeys { it in nowOpen } }
            for (list in all) {
                // A list under replacingList gets no client until its join finishes.
                if (synchronized(lock) { held.contains(list.id) }) continue
                clearPause(list)
                val existing = synchronized(lock) { entries[list.id] }
                // A client on the same port is already the right one.
                if (existing != null && existing.port === list.sync) continue
                if (existing != null) synchronized(lock) { drop(list.id) }
                // An unreadable syncInfo counts as not configured, so it leads to a setup attempt
                // too.
                if (!configured(list)) {
                    if (!list.deleted) startSetup(list.id)
                    continue
                }
                // The list syncs now, so any setup it ran is done.
                _setups.update { it - list.id }
                coroutineContext.ensureActive()
                synchronized(lock) {
                    // A stopped hub ends the whole pass, not just this list.
                    if (job?.isActive != true) return
                    // A replacement that began after the check above holds the list.
                    if (held.contains(list.id)) return@synchronized
                    val client = clientFactory(list)
                    // The entry is in place before start, so the watcher's identity check accepts
                    // the client's first statuses.
                    entries[list.id] = Entry(list.sync, client, watch(list.id, client))
                    client.start()
                }
            }
        }
    }

    /**
     * Clear a sync pause left on a list: sync is always on. A failure to read or write it is logged
     * and left for the next pass.
     */
    private suspend fun clearPause(list: OpenList) {
        try {
            val port = list.sync
            if (!port.syncPaused()) return
            port.setSyncPaused(false)
            LOG.log(Level.INFO, "sync pause cleared on a list: sync is always on")
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            LOG.log(Level.WARNING, "sync pause not cleared on a list: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Start the group setup for a list whose sync is not configured, one running setup per list,
     * in the background as a child of the supervising job.
     */
    private fun startSetup(listId: String) {
        if (groupSetup == null) return
        synchronized(lock) {
            val supervisor = job?.takeIf { it.isActive } ?: return
            // One running setup per list; a finished one can be replaced.
            if (setupJobs[listId]?.isActive == true) return
            setupJobs[listId] = scope.launch(supervisor) { runSetup(listId) }
        }
    }

    private suspend fun runSetup(listId: String) {
        val requestGroup = groupSetup ?: return
        // Kept to compare against setupJobs in the finally, so a successor's record is not
        // removed.
        val me = coroutineContext[Job]
        // Backoff 1 s doubling to a 60 s cap: 1, 2, 4, 8, 16, 32, 60, 60...
        var waitMs = SETUP_FIRST_RETRY_MS
        try {
            while (true) {
                val list = lists.value.firstOrNull { it.id == listId }
                if (list == null || list.deleted) {
                    _setups.update { it - listId }
                    return
                }
                if (configured(list)) {
                    _setups.update { it - listId }
                    return
                }
                // Counted before asking permission and released in the finally, even on
                // cancellation, so awaitNoGroupCreation cannot hang.
                creating.update { it + 1 }
                var ready = false
                val created = try {
                    ready = allowed()
                    _setups.update { current ->
                        when {
                            // Not allowed shows Waiting; on the first allowed attempt the list
                            // shows Waiting too, and later attempts keep what is there, such as
                            // Failed.
                            !ready -> current + (listId to SetupState.Waiting)
                            listId !in current -> current + (listId to SetupState.Waiting)
                            else -> current
                        }
                    }
                    if (ready) {
                        try {
                            requestGroup(list)
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            LOG.log(Level.WARNING, "group setup failed: ${e.javaClass.simpleName}")
                            false
                        }
                    } else {
                        false
                    }
                } finally {
                    creating.update { it - 1 }
                }
                if (created) {
                    _setups.update { it - listId }
                    // The list is now configured, and the recheck lets reconcile start its client.
                    recheck()
                    return
                }
                // Failed only after a real attempt; a list not allowed to create stays Waiting.
                if (ready) {
                    _setups.update { it + (listId to SetupState.Failed) }
                }
                // Woken early by a recheck, else after the backoff.
                val seen = kicks.value
                // Timing out and being kicked both just lead to the next attempt.
                withTimeoutOrNull(waitMs) {
                    kicks.first { it != seen }
                }
                waitMs = minOf(waitMs * 2, SETUP_MAX_RETRY_MS)
            }
        } finally {
            synchronized(lock) {
                // Remove only this job, never a successor started for the same list.
                if (setupJobs[listId] === me) setupJobs.remove(listId)
            }
        }
    }

    /** The answer of [mayCreateGroups], with an error read as no. */
    private suspend fun allowed(): Boolean = try {
        mayCreateGroups()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    // An unreadable answer is read as not configured.
    private suspend fun configured(list: OpenList): Boolean = try {
        list.sync.syncInfo().configured
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        LOG.log(Level.WARNING, "sync info unreadable for a list: ${e.javaClass.simpleName}")
        false
    }

    private fun watch(listId: String, client: SyncClient): Job = scope.launch {
        // A pull that changed the list refreshes it on screen and runs its passes.
        val seen = Ref.LongRef().apply { element = client.remoteChanges.value }
        launch { client.remoteChanges.collect(WatchRemoteCollector(seen, this@SyncHub, listId)) }
        client.status.collect { status ->
            synchronized(lock) {
                // Only the client now holding the list publishes its status.
                if (entries[listId]?.client === client) _statuses.update { it + (listId to status) }
            }
        }
    }

    // Called with lock held; an id with no entry is a no-op. The client is stopped but not waited
    // for.
    private fun drop(listId: String) {
        val old = entries.remove(listId) ?: return
        old.watch.cancel()
        old.client.stop()
        // A list that is not synced carries no status.
        _statuses.update { it - listId }
    }
}
