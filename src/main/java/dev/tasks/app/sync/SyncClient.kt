package dev.tasks.app.sync

import java.io.Closeable
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.ApplyReport
import uniffi.tasks_core.SyncInfo

/**
 * Keeps the local store in sync with the relay. [start] runs a supervised
 * loop that listens on the relay socket and runs a push/pull [cycle] on each
 * wake, reconnecting with capped exponential backoff after a failure or a
 * closed socket. [localChange] pushes after a short debounce; [pushNow] runs
 * one cycle for callers that need the result inline.
 */
class SyncClient(
    private val port: SyncPort,
    /** Builds the relay client for the given sync configuration. */
    private val relayFactory: suspend (SyncInfo) -> RelayApi,
    private val scope: CoroutineScope,
    /** Called after a cycle whose pulls applied a remote change. */
    private val onRemoteChange: () -> Unit = {},
    private val clock: () -> Instant = Instant::now,
    /** Pull before pushing the outbox; the pull after the push then runs
     *  only when something was sent. */
    private val pullFirst: Boolean = false,
    /** Called with a failure that [DeletionNotice] classifies as an account
     *  signal. An exception it throws is logged and ignored. */
    private val onAccountSignal: (Exception) -> Unit = {},
) {
    private val _status = MutableStateFlow<SyncStatus>(SyncStatus.Off)
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    /** The most recent [pushNow] failure (cleared on success). */
    @Volatile
    var lastFailure: Exception? = null
        private set

    /** Counts cycles that applied a remote change. */
    private val _remoteChanges = MutableStateFlow(0L)
    val remoteChanges: StateFlow<Long> = _remoteChanges.asStateFlow()

    private var lastSync: Instant? = null

    // Serializes loop cycles with [pushNow] cycles so two never touch the outbox at once.
    private val cycleLock = Mutex()

    /** The supervised loop started by [start]. */
    @Volatile
    private var runJob: kotlinx.coroutines.Job? = null

    /** The open connection's wake channel (`false` marks a closed socket),
     *  null between connections, and the cursor last seen locally; socket
     *  events at or below it are ignored. */
    @Volatile
    private var events: Channel<Boolean>? = null
    @Volatile
    private var knownCursor: Long = 0

    /** The pending debounced push from [localChange]. */
    @Volatile
    private var debounceJob: kotlinx.coroutines.Job? = null

    /** Wakes the backoff wait when no connection is open; conflated, so
     *  pending wakes fold into one. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Starts the supervised transport loop. Does nothing while one is
     *  running; a stopped client may start again. */
    fun start() {
        // A second call while the loop is active keeps the existing loop.
        if (runJob?.isActive == true) return
        _status.value = SyncStatus.Connecting
        runJob = scope.launch { run() }
    }

    /** Stops the loop and any pending push and reports [SyncStatus.Off]. */
    fun stop() {
        runJob?.cancel(); runJob = null
        debounceJob?.cancel(); debounceJob = null
        _status.value = SyncStatus.Off
    }

    suspend fun stopAndWait() {
        // Capture the jobs before [stop] nulls the fields, so they can still be joined.
        val running = runJob
        val debounce = debounceJob
        stop()
        running?.cancelAndJoin()
        debounce?.cancelAndJoin()
        // Wait for a cycle still holding the lock (for example from [pushNow]).
        cycleLock.withLock {}
    }

    /** Whether a failure means this device was removed: only a relay 401
     *  qualifies; a revoked one is marked first, then the port decides.
     *  A failure while asking counts as not removed. */
    private suspend fun removedBy(e: Exception): Boolean {
        // Only a relay 401 can mean removal; every other failure keeps the normal retry path.
        if (e !is RelayException || e.code != 401) return false
        return try {
            if (e.revoked) port.markRemoved()
            port.removed()
        } catch (c: CancellationException) {
            throw c
        } catch (ignored: Exception) {
            false
        }
    }

    /** Cancels any pending push and reports [SyncStatus.Removed]. */
    private fun markRemoved() {
        LOG.info("sync stopped: this device was removed")
        debounceJob?.cancel(); debounceJob = null
        _status.value = SyncStatus.Removed
    }

    /**
     * Schedules a push after [DEBOUNCE_MS]; a newer change restarts the wait.
     * Ignored while the loop is not running.
     */
    fun localChange() {
        if (runJob?.isActive != true) return
        // Cancelling the pending push restarts the debounce window: edits 100 ms apart produce one
        // push 300 ms after the last.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(DEBOUNCE_MS)
            // Wake the open connection, or the backoff wait when there is none.
            events?.trySend(true) ?: wake.trySend(Unit)
        }
    }

    /** Pushes any pending local change immediately, bypassing the debounce.
     *  Returns `true` when the cycle ran; returns `false` when sync is not
     *  configured, replication has retired ([SyncStatus.Removed]), or the
     *  cycle failed (recorded in [status]). */
    suspend fun pushNow(): Boolean {
        // A removed device stays removed; only [start] clears that status.
        if (_status.value == SyncStatus.Removed) return false
        if (!port.syncInfo().configured) return false
        return try {
            cycle()
            lastFailure = null
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lastFailure = e
            // A removed device also stops the loop.
            if (removedBy(e)) {
                // A removal found by a direct push also ends the supervised loop, so it stops
                // reconnecting.
                runJob?.cancel(); runJob = null
                markRemoved()
            } else {
                fail(e)
            }
            false
        }
    }

    /**
     * Supervised transport loop: while sync is configured, build a relay
     * client, open its socket and run a [cycle] — one immediately, then one
     * per wake — reconnecting with capped exponential backoff after a failure
     * or a closed socket.
     */
    private suspend fun run() {
        var backoff = INITIAL_BACKOFF_MS
        while (true) {
            try {
                val info = port.syncInfo()
                if (!info.configured) {
                    _status.value = SyncStatus.Off
                    return
                }
                // Socket events at or below this cursor are ignored, so changes already applied
                // locally cause no extra cycle.
                knownCursor = info.cursor.toLong()
                // Discard a stale wake from the backoff period; the initial cycle queued below
                // covers it.
                wake.tryReceive()
                val relay = relayFactory(info)
                // Unlimited so no wake is lost while a cycle runs; `live`
                // silences the socket callbacks before the channel is closed.
                val ch = Channel<Boolean>(Channel.UNLIMITED)
                events = ch
                val live = AtomicBoolean(true)
                val opened = AtomicBoolean(false)
                var socket: Closeable? = null
                try {
                    // Queued before the socket exists, so one cycle runs even if the socket never
                    // reports anything.
                    ch.trySend(true)     // initial cycle even with a quiet change feed
                    socket = try {
                        relay.socket(
                            listener = { cursor -> if (live.get() && cursor > knownCursor) { ch.trySend(true) } },
                            onClosed = { if (live.getAndSet(false)) { ch.trySend(false) } },
                            onOpen = { if (live.get()) { opened.set(true); ch.trySend(true) } },
                        )
                    } catch (e: Exception) {
                        LOG.info("sync socket could not start: ${e.javaClass.simpleName}")
                        // No socket will ever report; mark it closed so the loop reconnects.
                        if (live.getAndSet(false)) ch.trySend(false)
                        null
                    }
                    while (ch.receive()) {      // false: the socket closed
                        var reconnect = false
                        while (true) {
                            // Drain every wake already queued so a burst folds into this one
                            // cycle; a queued `false` means the socket closed, so this cycle still
                            // runs and the loop then reconnects.
                            val more = ch.tryReceive().getOrNull() ?: break
                            if (!more) { reconnect = true; break }
                        }
                        try {
                            cycle()
                        } catch (e: CancellationException) { throw e }
                        catch (e: Exception) {
                            // Returning ends the loop for good; the `finally` still closes the
                            // socket.
                            if (removedBy(e)) { markRemoved(); return }
                            // `break` leaves only the receive loop. [fail] has already set
                            // Offline, so the closed-socket report is skipped, and the backoff
                            // wait follows.
                            fail(e); break   // failed cycle: reconnect and retry
                        }
                        // Reset the backoff only after the socket has opened. A cycle that
                        // succeeds while the socket never opened leaves the backoff growing.
                        if (opened.get()) backoff = INITIAL_BACKOFF_MS
                        if (reconnect) break
                    }
                    // Report the closed socket unless a cycle already set the status.
                    if (_status.value is SyncStatus.Connecting) goOffline("socket closed")
                } finally {
                    // Clear `live` first so a late socket callback finds it false and sends
                    // nothing into a channel about to close.
                    live.set(false)      // quiesce callbacks before the channel dies
                    // Clear `events` only if it still points at this channel, so a newer
                    // connection's channel is never dropped.
                    if (events === ch) events = null
                    ch.close()
                    socket?.close()
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { fail(e) }
            // Back off before reconnecting; a local change wakes the wait early.
            withTimeoutOrNull(backoff) { wake.receive() }
            // 1 s, 2 s, 4 s, …, 32 s, then 64 s is capped to 60 s and stays there until a
            // successful cycle on an opened socket resets it.
            backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    /** Logs a failed cycle, passes account signals to [onAccountSignal] and
     *  reports [SyncStatus.Offline], carrying the message of a
     *  [UnsendableChangeException] or of a relay limit when there is one. */
    private fun fail(e: Exception) {
        LOG.log(
            Level.WARNING,
            "sync cycle failed: ${e.javaClass.simpleName}: ${e.message}",
        )
        if (DeletionNotice.isAccountSignal(e)) {
            try {
                onAccountSignal(e)
            } catch (signalFailure: Exception) {
                LOG.log(Level.WARNING, "account signal failed: ${signalFailure.javaClass.simpleName}")
            }
        }
        // An unsendable change's message takes precedence over a relay limit message; with
        // neither, the problem is null.
        val message = (e as? UnsendableChangeException)?.message ?: relayLimitText(e)
        goOffline(e.javaClass.simpleName, message)
    }

    private fun goOffline(reason: String, problem: String? = null) {
        LOG.info("sync offline: $reason")
        _status.value = SyncStatus.Offline(lastSync, problem)
    }

    /** One cycle under [cycleLock]: optionally pull, push the outbox, pull,
     *  send a pending ack, offer a snapshot, then report
     *  [SyncStatus.Online]. A cycle that applied a remote change bumps
     *  [remoteChanges] and calls [onRemoteChange], also when it fails. */
    private suspend fun cycle() {
        val tally = Tally()
        try {
            cycleLock.withLock {
                val info = port.syncInfo()
                if (!info.configured) {
                    _status.value = SyncStatus.Off
                    return
                }
                val relay = relayFactory(info)
                if (pullFirst) pull(relay, tally)
                var selfQuarantined = false
                var sentOutbox = false
                port.takeOutbox()?.let { frames ->
                    val seqs = ArrayList<ULong>()
                    // Log frames are posted in order, then the data blob, and the sequence numbers
                    // follow the same order.
                    for (log in frames.log) seqs += relay.postLog(log).toULong()
                    frames.data?.let { seqs += relay.postBlob(it).toULong() }
                    // Confirm the pushed sequence numbers before pulling, so the pull sees the
                    // outbox as sent.
                    port.confirmPushed(frames.ticket, seqs)
                    selfQuarantined = frames.stuck
                    sentOutbox = seqs.isNotEmpty()
                }
                // Without [pullFirst] the pull always runs here; with it, only a push that sent
                // frames needs a second pull.
                if (!pullFirst || sentOutbox) pull(relay, tally)
                port.clearRemovedMark()
                port.takeAck()?.let { ack ->
                    relay.postBlob(ack)
                    port.confirmAckSent()
                }
                port.takeSnapshot()?.let { snap ->
                    if (relay.putSnapshot(snap.covers.toLong(), snap.bytes, snap.signature)) {
                        port.confirmSnapshot(snap.covers)
                    } else {
                        port.noteRelaySnapshotCovers(snap.covers)
                    }
                }
                // Thrown only after the ack and snapshot steps, so those still go out; [fail] then
                // reports the unsendable change's message.
                if (selfQuarantined) throw UnsendableChangeException()
                val after = port.syncInfo()
                // Later socket events are compared against the cursor reached by this cycle.
                knownCursor = after.cursor.toLong()
                val now = clock()
                lastSync = now
                _status.value = SyncStatus.Online(now)
            }
        } finally {
            // Runs in `finally` because pages applied before a failure stay applied, so listeners
            // still hear of them.
            if (tally.changed) {
                _remoteChanges.update { it + 1 }
                onRemoteChange()
            }
        }
    }

    private class Tally {
        var changed: Boolean = false

        fun note(r: ApplyReport) {
            if (r.changed) changed = true
        }
    }

    /** Pages from the local cursor until the relay reports no more, falling
     *  back once to [recover] when the relay reports the cursor as gone. */
    private suspend fun pull(relay: RelayApi, tally: Tally) {
        var after = port.syncInfo().cursor.toLong()
        // Recovery is attempted only once per pull.
        var gone = false
        while (true) {
            val before = after
            val page = when (val fetched = relay.page(before)) {
                is Page.Frames -> fetched
                Page.Gone -> {
                    // A second Gone after [recover] means recovery did not help; fail the cycle
                    // instead of recovering again.
                    if (gone) throw IOException("relay still reports Gone after recovery")
                    recover(relay, tally); gone = true; after = port.syncInfo().cursor.toLong(); continue
                }
            }
            if (page.bytes.isNotEmpty()) tally.note(port.applyPage(page.bytes))
            page.snapshotCovers?.takeIf { it > 0L }?.let { port.noteRelaySnapshotCovers(it.toULong()) }
            after = port.syncInfo().cursor.toLong()
            if (!page.more) return
            // The relay says more but the cursor did not advance; stopping here prevents an
            // endless loop on the same page.
            if (after <= before) throw IOException("relay page made no progress past $before")
        }
    }

    /** Catch-up after Gone: drains the relay log from the local high-water
     *  mark until it reports no more, then applies the relay's snapshot. */
    private suspend fun recover(relay: RelayApi, tally: Tally) {
        var since = port.logHighWater().toLong()
        while (true) {
            val (log, more) = relay.log(since)
            if (log.isNotEmpty()) tally.note(port.applyLog(log))
            if (!more) break
            val high = port.logHighWater().toLong()
            // The same progress guard for the log drain: a `more` reply that leaves the high-water
            // mark unchanged would otherwise loop forever.
            if (high <= since) throw IOException("relay log made no progress past $since")
            since = high
        }
        val snapshot = relay.snapshot()
            ?: throw IOException("relay is Gone but has no snapshot")
        tally.note(port.applySnapshot(snapshot.covers.toULong(), snapshot.at.toULong(), snapshot.bytes))
    }

    private companion object {
        /** Let a burst of edits settle into one push. */
        const val DEBOUNCE_MS = 300L

        /** Exponential reconnect backoff (1 s initial, 60 s ceiling). */
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 60_000L
        val LOG: Logger = Logger.getLogger("SyncClient")
    }
}
