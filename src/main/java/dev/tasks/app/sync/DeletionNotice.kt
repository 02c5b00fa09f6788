package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import uniffi.tasks_core.Role

internal const val ACCOUNT_BEING_DELETED = "Your account is being deleted."

/**
 * Whether the account is being deleted, read from the vault.
 *
 * A vault that cannot report it answers `false`. A failed read is logged and answered with `true`.
 */
suspend fun accountBeingDeleted(vault: Any?): Boolean {
    val notices = vault as? NoticeVault ?: return false
    return try {
        notices.deletingSeen()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failed: Exception) {
        Logger.getLogger("DeletionNotice")
            .log(Level.INFO, "deletion notice barrier read: ${failed.javaClass.simpleName}")
        // A failed read counts as a deletion under way.
        true
    }
}

/**
 * Learns whether this device's account is being or has been deleted: records passes over the
 * deletion barrier, reads the group's tombstone, and once a verified deletion is seen erases the
 * groups this device owns alone and wipes local data.
 */
class DeletionNotice(
    private val vault: NoticeVault,
    private val scope: CoroutineScope,
    private val tombstone: suspend (String) -> TombstoneRead,
    private val stopCreation: suspend () -> Unit,
    private val vaultChanged: () -> Unit,
    private val lists: suspend () -> List<DeletionList>,
    private val eraseGroup: suspend (DeletionList, String, String, String) -> Unit,
    private val wipe: suspend () -> Unit,
    private val timeoutMs: Long = TOMBSTONE_TIMEOUT_MS,
    private val misses: TombstoneMisses? = null,
) {
    @Volatile private var wiped = false

    private val _unreachable = MutableStateFlow(false)

    /** Set whenever a check reads no verified deletion; cleared by [reachable], by the
     *  starter's own check, by a read that never reached the relay, and on wipe. */
    val unreachable: StateFlow<Boolean> = _unreachable.asStateFlow()

    /** Whether new creation in this account must stop because the account is being deleted. */
    suspend fun creationStopped(): Boolean = accountBeingDeleted(vault)

    /** Record one pass over the deletion barrier for this device: if an account delete is in
     *  flight, stop creation, clear the passes, and ack the barrier unless the account is
     *  already deleted or this device started the delete. Errors are logged, not thrown. */
    suspend fun barrierPass() {
        try {
            if (!vault.deletingSeen()) return
            stopCreation()
            // Passes are cleared before the starter and ack tests, so the starter's passes are
            // cleared too.
            vault.clearPasses()
            if (vault.accountDeleted()) {
                // The account is already deleted, so no ack is posted; a check is started to reach
                // the wipe.
                signal()
                return
            }
            val me = vault.syncInfo().deviceId
            if (starter(me)) return
            // Skipping an existing ack keeps repeated passes from posting duplicates.
            if (me in vault.deletingAcks()) return
            vault.postDeletingAck()
            vaultChanged()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("barrier", e)
        }
    }

    /** Run [check] in the background, never more than one at a time. */
    fun signal() {
        // A signal that arrives while a check is running is dropped, not queued, and after a wipe
        // every signal is ignored.
        if (wiped || !checking.compareAndSet(false, true)) return
        // The flag is reset in finally so that a check that throws or is cancelled does not block
        // later signals.
        scope.launch { try { check() } finally { checking.set(false) } }
    }

    fun reachable() {
        if (!_unreachable.value) return
        // Clear the flag only while the account isn't marked deleted.
        scope.launch { try { if (!vault.accountDeleted()) _unreachable.value = false } catch (e: CancellationException) {
            throw e } catch (e: Exception) { log("reachable", e) } }
    }

    private val checkLock = Mutex()
    private val checking = AtomicBoolean(false)

    /** Read this group's tombstone and, once a verified deletion is seen, erase the groups this
     *  device owns alone and wipe local data. Serialized by [checkLock]. */
    suspend fun check(): NoticeCheck = checkLock.withLock { try {
        // A check that was waiting on the lock while another one wiped returns at once, without
        // reading again.
        if (wiped) return@withLock NoticeCheck.WIPED
        val info = vault.syncInfo()
        if (starter(info.deviceId)) {
            // The device that started the delete is not wiped here.
            _unreachable.value = false
            return@withLock NoticeCheck.STARTER
        }
        val group = info.groupId ?: return@withLock kept()
        // A timeout and a read error both give null. noteRead ignores null, and the check ends as
        // KEPT.
        val read = try { withTimeoutOrNull(timeoutMs) { tombstone(group) } } catch (e: CancellationException) {
            throw e } catch (e: Exception) { log("tombstone", e); null }
        noteRead(group, read)
        // A read that never reached the relay learns nothing of the account: the relay's own status
        // tells that it can't be reached.
        if (read == null) { _unreachable.value = false; return@withLock NoticeCheck.KEPT }
        // A None read and an unverifiable tombstone are handled alike: data is kept and the
        // account is flagged unreachable.
        if (read !is TombstoneRead.Deleted || !verified(read.log)) return@withLock kept()
        // Erase the groups owned alone before wiping local data.
        eraseAlone()
        wipe()
        // This is set only after wipe returns. If wipe throws, the catch below returns KEPT and a
        // later signal retries the whole check.
        wiped = true
        _unreachable.value = false
        NoticeCheck.WIPED
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log("check", e)
        kept()
    } }

    /** Tell [misses] what the tombstone read found: a deletion, or a miss for an account that
     *  is already marked deleted locally. */
    private suspend fun noteRead(group: String, read: TombstoneRead?) {
        val misses = misses ?: return
        try {
            when (read) {
                // A missing tombstone is reported as a miss only when the account is already
                // marked deleted locally.
                TombstoneRead.None -> if (vault.accountDeleted()) misses.missing(group)
                is TombstoneRead.Deleted -> misses.found(group)
                null -> Unit
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("misses", e)
        }
    }

    private fun kept(): NoticeCheck {
        _unreachable.value = true
        return NoticeCheck.KEPT
    }

    private suspend fun verified(log: ByteArray) = try {
        vault.verifyTombstone(log)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log("verify", e)
        false
    }

    /**
     * This is false when no deletion is recorded.
     */
    private suspend fun starter(me: String) =
        vault.deletion()?.done?.contains(AccountDeleter.by(me)) == true

    /** Erase every configured group this device owns with no other active member. Best effort
     *  per group: a failure is logged and the rest go on. */
    private suspend fun eraseAlone() {
        // If the lists can't be read, no group is erased, but check still goes on to wipe local
        // data.
        val all = try {
            lists()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("lists", e)
            return
        }
        all.forEach { list ->
            try {
                val info = list.syncInfo()
                val groupId = info.groupId ?: return@forEach
                if (!info.configured || list.removed()) return@forEach
                val members = list.members()
                // This device must be an active member with the owner role.
                if (members.firstOrNull { it.isYou && it.active }?.role != Role.OWNER) return@forEach
                // Any other active member means the group is shared, so it is left alone.
                if (members.any { it.active && !it.isYou }) return@forEach
                val token = list.relayToken() ?: return@forEach
                val self = list.myRelayMember().orEmpty()
                if (self.isEmpty()) return@forEach
                // Each erase has its own time limit. A timeout is logged and the remaining groups
                // still run.
                withTimeoutOrNull(timeoutMs) { eraseGroup(list, groupId, self, token) } ?: LOG.log(Level.INFO, "deletion notice: an erase timed out")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("erase", e)
            }
        }
    }

    private fun log(step: String, e: Exception) {
        LOG.log(Level.INFO, "deletion notice $step: ${e.javaClass.simpleName}")
    }
    companion object {
        private val LOG = Logger.getLogger("DeletionNotice")

        /** Shown when this device can't learn whether its account was deleted. */
        const val ACCOUNT_UNREACHABLE = "Can't reach your account"
        // Default time limit for a tombstone read and for each erase.
        const val TOMBSTONE_TIMEOUT_MS = 30_000L

        /** Whether [e] means the account is gone: an account-gone error or a relay 404. */
        fun isAccountSignal(e: Throwable) = e is AccountGoneException || (e is RelayException && e.code == 404)
    }
}
