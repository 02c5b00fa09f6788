package dev.tasks.app.sync

import dev.tasks.app.data.VaultPort
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.JoinStep
import uniffi.tasks_core.MailboxSlots
import uniffi.tasks_core.PairJoinInfo

/** Map a relay failure to a pairing error. */
fun pairErrorOfRelay(e: Throwable): PairError {
    // Matches the exact message text; any other or changed wording falls back to OFFLINE.
    return when (relayLimitText(e)) {
        "The relay is busy. Try again in a minute." -> PairError.BUSY
        "The relay is full. Tell the person who runs it." -> PairError.FULL
        else -> PairError.OFFLINE
    }
}

/**
 * The device's label: trimmed, "Android device" when blank, and clipped from the end
 * until it fits in 64 UTF-8 bytes.
 */
fun pairDeviceName(raw: String?): String {
    var name = raw?.trim().orEmpty().ifEmpty { "Android device" }
    // Measures UTF-8 bytes: a 70-letter ASCII name clips to 64, then trailing spaces drop.
    while (name.toByteArray(Charsets.UTF_8).size > 64) {
        name = name.dropLast(1).trimEnd()
    }
    return name
}

/**
 * Drives a joining device through the pairing mailbox: starts a join from a link
 * or a typed code, posts what the relay does not hold yet, and applies the chain
 * once it is ready.
 *
 * Failures resolve to a [PairProgress.Failed] carrying a [PairError]. Every live
 * call serializes on [lock], so only one crosses [PairJoinPort] at a time.
 */
class DevicePairJoiner(
    private val port: () -> PairJoinPort,
    private val api: (String) -> MailboxApi,
    private val hub: VaultReplacing,
    private val relayUrl: () -> String = { SyncConfig.relayUrl },
    private val deviceName: () -> String,
    private val refused: suspend () -> Boolean = { false },
) {
    /**
     * Builds the joiner on a vault that must also be a [PairJoinPort], with one
     * fixed mailbox API for every relay.
     */
    constructor(
        vault: () -> VaultPort,
        api: MailboxApi,
        hub: SyncHub,
    ) : this(
        port = { vault() as? PairJoinPort ?: error("not the vault") },
        api = { api },
        hub = hub,
        deviceName = { pairDeviceName(null) },
    )

    /** Begin from a pairing link. */
    suspend fun startLink(link: String): PairProgress =
        lock.withLock {
            guard {
                val p = port()
                // A refusal is checked before the vault is asked anything about devices.
                if (refused()) stop(PairError.DELETING)
                if (p.hasOtherDevices()) stop(PairError.ALREADY_PAIRED)
                val info =
                    try {
                        p.pairingJoinStart(link.trim(), deviceName())
                    } catch (e: CoreException.VaultHasDevices) {
                        stop(PairError.ALREADY_PAIRED)
                    }
                // A new join starts with no PAKE post and no earlier outcome.
                fresh()
                advance(p, info, known = null)
            }
        }

    /** Begin from a typed six-digit code. */
    suspend fun startCode(code: String): PairProgress =
        lock.withLock {
            guard {
                val typed = code.filterNot(Char::isWhitespace)
                if (typed.length != 6 || !typed.all { it in '0'..'9' }) stop(PairError.WRONG_CODE)
                // Six typed digits become two groups of three, e.g. "123456" becomes "123 456";
                // the unsplit form stays the claim key.
                val digits = "${typed.take(3)} ${typed.drop(3)}"

                val p = port()
                if (refused()) stop(PairError.DELETING)
                if (p.hasOtherDevices()) stop(PairError.ALREADY_PAIRED)
                val relay = relayUrl()
                val http = api(relay)

                // Reuse a claim made for this same code; a failed read keeps it only
                // when the failure's error is marked as kept.
                val claim =
                    claimed?.takeIf { it.first == typed }?.second
                        ?: relayCall(p, null) { claimNameplate(http, relay, typed) }.also { claimed = typed to it }
                val slots =
                    try {
                        relayCall(p, null) { readMailbox(http, claim) }.slots
                    } catch (halt: Stop) {
                        // A failure whose error is not marked kept drops the claim, so the next
                        // try for this code makes a new one.
                        if ((halt.progress as? PairProgress.Failed)?.error?.kept != true) claimed = null
                        throw halt
                    }
                // The read succeeded, so the claim belongs to this join and is not reused.
                claimed = null
                val pakeHost = slots.pakeHost ?: stop(PairError.GONE)

                val info =
                    try {
                        p.pairingJoinStartCode(relay, digits, claim.mailboxId, claim.writeToken, pakeHost, deviceName())
                    } catch (e: CoreException.VaultHasDevices) {
                        stop(PairError.ALREADY_PAIRED)
                    } catch (e: CoreException.BadInvite) {
                        stop(PairError.GONE)
                    }
                fresh()
                advance(p, info, known = slots)
            }
        }

    /**
     * One pass over the pending join. With none pending it reports the last
     * outcome, or else [PairProgress.Paired] when the vault has other devices and
     * [PairError.GONE] when it has none.
     */
    suspend fun pass(): PairProgress =
        lock.withLock {
            guard {
                val p = port()
                val info =
                    p.pairingJoinPending() ?: return@guard ended
                        ?: if (p.hasOtherDevices()) PairProgress.Paired else PairProgress.Failed(PairError.GONE)
                // Unlike the start calls, a refusal here also cancels the join that is pending.
                if (refused()) stop(PairError.DELETING, p)
                advance(p, info, known = null)
            }
        }

    /** Resume only a join that already exists; null when none is pending. */
    suspend fun resume(): PairProgress? =
        lock.withLock {
            val p = port()
            val info = p.pairingJoinPending() ?: return@withLock null
            guard { advance(p, info, known = null) }
        }

    /** One more pass over a join its screen left: paired when the other device approved it meanwhile, else null. */
    suspend fun finish(): PairProgress? = pass().takeIf { it is PairProgress.Paired }

    /** Whether a join is in flight right now. */
    suspend fun pending(): Boolean = lock.withLock { port().pairingJoinPending() != null }

    /**
     * Drop the join and, for a code join, the claim held for it. Its mailbox is let go too, so
     * the other device stops offering that pairing.
     */
    suspend fun cancel(): Unit =
        lock.withLock {
            port().pairingJoinPending()?.let { consume(it) }
            port().pairingJoinCancel()
            fresh()
            claimed = null
        }

    // -- internals ------------------------------------------------------------------

    private var pakePosted = false
    // This is the last failure from stop(); fresh() clears it when a join starts or succeeds.
    private var ended: PairProgress? = null
    private var claimed: Pair<String, Claim>? = null
    private val lock = Mutex()

    private fun fresh() {
        pakePosted = false
        ended = null
    }

    /** Runs [block], turning a [Stop] into the outcome it carries. */
    private inline fun guard(block: () -> PairProgress): PairProgress =
        try {
            block()
        } catch (halt: Stop) {
            halt.progress
        }

    /** Step the chain until it needs the user or concludes. */
    private suspend fun advance(
        p: PairJoinPort,
        info: PairJoinInfo,
        known: MailboxSlots?,
    ): PairProgress {
        val http = api(info.relayUrl)
        var slots = known ?: relayCall(p, info) { fetchMailbox(http, info) }.slots
        // The relay already holds our PAKE post, so a later "revoked" 410 is read as a wrong code.
        if (slots.pakeJoin != null) pakePosted = true

        info.pakeJoin?.let {
            if (slots.pakeJoin == null) {
                relayCall(p, info) { putPakeSlot(http, info, it) }
                pakePosted = true
                slots = slots.copy(pakeJoin = it)
            }
        }
        if (slots.commit == null) {
            relayCall(p, info) { putCommitSlot(http, info) }
            slots = slots.copy(commit = info.commit)
        }

        var step = step(p, info, slots)
        // At most one reveal is posted per pass, then the chain is stepped again with it in the
        // slots.
        if (step is JoinStep.PostReveal) {
            val bytes = step.bytes
            relayCall(p, info) { putRevealSlot(http, info, bytes) }

            slots = slots.copy(reveal = bytes)

            step = step(p, info, slots)
        }
        return when (step) {
            is JoinStep.Waiting, is JoinStep.PostReveal -> PairProgress.Waiting
            is JoinStep.ShowCode -> PairProgress.ShowCode(step.code)
            is JoinStep.Ready -> finish(p, info, slots)
        }
    }

    private suspend fun step(
        p: PairJoinPort,
        info: PairJoinInfo,
        slots: MailboxSlots,
    ): JoinStep =
        try {
            p.pairingJoinStep(slots)
        } catch (e: CoreException.NotReady) {
            JoinStep.Waiting
        } catch (e: CoreException.BadInvite) {
            // A bad invite cancels the pending join; NotFound stops without cancelling it.
            stop(PairError.GONE, p)
        } catch (e: CoreException.NotFound) {
            stop(PairError.GONE)
        }

    private suspend fun finish(
        p: PairJoinPort,
        info: PairJoinInfo,
        slots: MailboxSlots,
    ): PairProgress {
        try {
            // The finish runs inside replacingVault.
            hub.replacingVault { p.pairingJoinFinish(slots) }
        } catch (e: CoreException.VaultHasDevices) {
            stop(PairError.ALREADY_PAIRED, p)
        } catch (e: CoreException.BadInvite) {
            stop(PairError.GONE, p)
        } catch (e: CoreException.NotReady) {
            // Not ready yet: the join stays pending and a later pass retries the finish.
            return PairProgress.Waiting
        }
        // The mailbox is deleted only after a successful finish, and a failed delete still reports
        // Paired.
        consume(info)
        fresh()
        // This phone is now a device of the other device's account: the account is read again.
        AccountStore.keeper?.load()
        return PairProgress.Paired
    }

    /** Best effort: a failed delete is only logged. */
    private suspend fun consume(info: PairJoinInfo) {
        try {
            api(info.relayUrl).delete(info.writeToken, info.mailboxId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LOG.log(Level.INFO, "pairing consume failed: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Run a relay call, turning relay failures into a [Stop]. The pending join is
     * cancelled only when [info] names one.
     */
    private suspend fun <T> relayCall(
        p: PairJoinPort?,
        info: PairJoinInfo?,
        block: suspend () -> T,
    ): T =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: MailboxException.Gone) {
            // Before a join exists (the code claim and read), there is no pending join to cancel.
            stop(gone(info, e), if (info != null) p else null)
        } catch (e: MailboxException) {
            stop(PairError.GONE, if (info != null) p else null)
        } catch (e: IOException) {
            // A network failure neither cancels the join nor records an outcome in ended, so a
            // later pass can retry the same join.
            throw Stop(PairProgress.Failed(pairErrorOfRelay(e)))
        }

    private fun gone(
        info: PairJoinInfo?,
        e: MailboxException.Gone,
    ): PairError {
        // A slot revoked after our PAKE post means the code was wrong; any other
        // 410 is a mailbox that is gone.
        return if (info?.pakeJoin != null && pakePosted && e.code == 410 && e.reason == "revoked") {
            // This needs all of the following: a PAKE part on the join, a post made or seen by
            // this joiner, and a 410 with reason "revoked".
            PairError.WRONG_CODE
        } else {
            PairError.GONE
        }
    }

    private suspend fun stop(
        error: PairError,
        p: PairJoinPort? = null,
    ): Nothing {
        // Cancelling is best effort: a failed cancel is logged and the Stop is still thrown.
        if (p != null) {
            try {
                p.pairingJoinCancel()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LOG.log(Level.INFO, "pairing cancel failed: ${e.javaClass.simpleName}")
            }
        }
        fresh()
        val failed = PairProgress.Failed(error)
        // Recorded so pass() reports this failure once no join is pending.
        ended = failed
        throw Stop(failed)
    }

    /** An [Exception] carrying the outcome, caught by [guard]. */
    private class Stop(
        val progress: PairProgress,
    ) : Exception() {
        /**
         * Stop only carries an outcome through the stack, so capturing a stack trace is skipped.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    private companion object {
        val LOG: Logger = Logger.getLogger("DevicePairJoiner")
    }
}
