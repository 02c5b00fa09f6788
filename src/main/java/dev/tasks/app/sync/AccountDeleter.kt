package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.Deletion
import uniffi.tasks_core.DeletionPick
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Role

/**
 * Deletes the account -- every shared list this device holds and the account itself.
 *
 * Driven by state recorded in the [DeletionVault]. [keepGoing] drives the deletion in
 * the background, one run at a time.
 */
class AccountDeleter(
    private val vault: DeletionVault,
    private val lists: suspend () -> List<DeletionList>,
    private val relay: AccountRelay,
    /** Resolved on demand. */
    private val auth: suspend () -> AccountAuth?,
    private val steps: DeletionSteps,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    /** The relay a list is erased through; the account relay unless given. */
    private val eraseRelay: suspend (DeletionList) -> AccountRelay = { relay },
    /** Lists on disk this device has never opened. */
    private val unopenedLists: suspend () -> List<String> = { emptyList() },
    /** Since when [list]'s tombstone has been missing, or null if it is there. */
    private val tombstoneMissingSince: suspend (String) -> Long? = { null },
    /** The wall clock. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Whether the remembered password still unlocks the stored key. */
    private val passwordMatches: suspend (String) -> Boolean = { false },
    private val notMeStore: NotMeStore = NotMeStore.Memory(),
) {
    companion object {
        const val ACKS = "acks"
        const val BARRIER = "barrier"
        private const val BY = "by:"
        const val OTHER_PHONE = "Another phone"
        const val RETRY_MS = 5000L
        /**
         * 600000 ms is 10 minutes. All durations here are in milliseconds.
         */
        const val STALL_MS = 600000L
        /**
         * 15000 ms is 15 seconds.
         */
        const val TOMBSTONE_EVERY_MS = 15000L
        const val WAIT_MS = 3000L

        private val LOG = Logger.getLogger("AccountDeleter")

        /**
         * The "by:" prefix must match the filter in fingerprint, or these steps drop out of it.
         */
        fun by(vaultDeviceId: String) = "by:$vaultDeviceId"

        fun handed(listId: String) = "handed:$listId"

        fun leaving(listId: String) = "leaving:$listId"

        fun listDone(listId: String) = "done:$listId"

        /** The sorted "by:" steps followed by the sorted list-to-member picks, joined with "|". */
        internal fun fingerprint(record: Deletion): String =
            (record.done.filter { it.startsWith("by:") }.sorted() +
                record.picks.map { "${it.listId}>${it.memberId}" }.sorted()).joinToString("|")

        /** Failures that a retry cannot fix; 401, 408 and 429 are worth trying again. */
        internal fun isPermanent(e: Throwable): Boolean =
            e is PermanentStep || e is UnsendableChangeException || e is CoreException ||
                (e is RelayException && e.code in 400 until 500 &&
                    e.code != 401 && e.code != 408 && e.code != 429)

        /**
         * The failed lists plus the recorded ones that are not open, each shown by its recorded
         * name, or by its id when that name is missing or blank.
         */
        fun unopenedListNames(
            failed: List<String>,
            recorded: List<Pair<String, String>>,
            open: Set<String>,
        ): List<String> {
            // With duplicate ids in recorded, the last name wins.
            val names = recorded.toMap()
            // Failed ids come first and distinct keeps the first copy, so with failed ["a"],
            // recorded [("a","A"),("b"," ")] and nothing open, the result is ["A","b"].
            return (failed + recorded.map { it.first }.filter { it !in open })
                .distinct()
                .map { id -> names[id]?.trim()?.takeIf { it.isNotEmpty() } ?: id }
        }

        /** [added] replaces any pick in [now] for the same list; one pick per list is kept. */
        internal fun merged(now: List<DeletionPick>, added: List<DeletionPick>): List<DeletionPick> =
            (now.filter { pick -> added.none { it.listId == pick.listId } } + added)
                .distinctBy { it.listId }
    }

    // Serializes inProgress, so two callers cannot both claim the same record.
    private val lock = Mutex()

    private val _state = MutableStateFlow<DeletionState>(DeletionState.Idle)
    val state: StateFlow<DeletionState> = _state.asStateFlow()

    /** The job currently driving, so at most one runs at once. */
    @Volatile
    private var driving: Job? = null

    private var heldTicket: Pair<Pair<String, String>, String>? = null

    private var permanent: Boolean = false

    private var tombstoneReadAt: Long? = null

    /**
     * Drives the deletion in [scope]. A no-op while a previous drive is still active,
     * so this is safe to call repeatedly.
     */
    @Synchronized
    fun keepGoing(scope: CoroutineScope) {
        // Checked and launched under @Synchronized, so two concurrent callers cannot both start a
        // drive. A finished or cancelled job no longer blocks a new one.
        if (driving?.isActive == true) return
        driving = scope.launch {
            try {
                drive()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job stops it as cancelled rather than being
                // logged as a drive failure by the catch below.
                throw e
            } catch (e: Exception) {
                // Logged, not rethrown out of [scope].
                log("drive", e)
            }
        }
    }

    /** Whether this device is carrying a deletion, claiming one it may take over automatically. */
    suspend fun inProgress(): Boolean = lock.withLock {
        // Returning from inside withLock still unlocks, because withLock releases in a finally
        // block.
        val record = vault.deletion() ?: return false
        if (mine(record)) return true
        // Not ours: it becomes ours only through an automatic takeover that claims it.
        when (takeover(record)) {
            is Takeover.Auto -> claim(record)
            else -> false
        }
    }

    // The device id is read from the vault on every call rather than cached.
    private suspend fun mine(record: Deletion): Boolean = record.done.contains(Companion.by(vault.syncInfo().deviceId))
	/** Decides whether this device may take over a deletion started by another
	 *  device, and whether the user has to be asked first. */
	private suspend fun takeover(record: Deletion): Takeover {
		return try {
			val active = vault.activeDeviceIds().toSet()
			// Owner marks are the "by:" entries of done. With no such entries, none() is true, so
			// the deletion counts as stalled.
			val owners = record.done.filter { it.startsWith("by:") }.map { it.removePrefix("by:") }
			// None of the devices that own the deletion is still active.
			val stalled = owners.none { it in active }
			val deleted = vault.accountDeleted()
			if (!stalled && !noticeStalled()) return Takeover.No
			val auth = auth() ?: return Takeover.No
			if (!relay.deleting(auth)) return Takeover.No
			// An account already deleted is taken over without asking.
			if (deleted) return Takeover.Auto
			Takeover.Asks(deviceName(owners.firstOrNull()))
		} catch (e: CancellationException) {
			// Rethrown so coroutine cancellation is not logged and turned into Takeover.No.
			throw e
		} catch (e: Exception) {
			log("take over", e)
			Takeover.No
		}
	}

	/** Marks the deletion as owned by this device, replacing the other owner marks. */
	private suspend fun claim(record: Deletion): Boolean {
		return try {
			val reasons = record.picks
			// Non-owner marks are kept, every "by:" mark is dropped, and this device's mark is
			// added, leaving it the only owner.
			val mine = record.done.filter { !it.startsWith("by:") } + by(vault.syncInfo().deviceId)
			vault.setDeletion(Deletion(reasons, mine))
			true
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			log("take over", e)
			false
		}
	}

	/** Who a mark names: the device's name, else the start of its id. */
	private suspend fun deviceName(id: String?): String {
		val known = try { vault.devices().firstOrNull { it.vaultDeviceId == id } } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
		val name = known?.name?.trim().orEmpty()
		if (name.isNotEmpty()) return name
		// A null or empty id falls through to the fixed name.
		id?.take(6)?.takeIf { it.isNotEmpty() }?.let { return it }
		return "Another phone"
	}

    suspend fun startedElsewhere(): String? = lock.withLock {
        val record = try {
            vault.deletion()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed read is logged and treated as no pending deletion, so the caller sees null.
            log("record", e)
            null
        }
        if (record == null || mine(record)) return null
        // Only a takeover that asks for the password names the other device.
        val takeover = takeover(record)
        return if (takeover is Takeover.Asks) takeover.device else null
    }

    suspend fun takeOver(password: String): TakeOverResult = lock.withLock {
        // The password is checked before the pending deletion is read.
        if (!checked(password)) return TakeOverResult.WrongPassword
        val record = vault.deletion() ?: return TakeOverResult.Gone
        // A deletion this device already owns needs no claim.
        if (mine(record)) return TakeOverResult.Done
        // A deletion that can no longer be taken over counts as gone.
        if (takeover(record) == Takeover.No) return TakeOverResult.Gone
        // A failed claim is also reported as Gone.
        return if (claim(record)) TakeOverResult.Done else TakeOverResult.Gone
    }


    /** True when another device started a deletion that asks this one, and the user has not yet said "not me" to it. */
    suspend fun asksAboutElsewhere(): Boolean =
        lock.withLock {
            val record =
                try {
                    vault.deletion()
                } catch (e: CancellationException) {
                    // Rethrow cancellation so the catch-all below doesn't swallow it.
                    throw e
                } catch (e: Exception) {
                    log("record", e)
                    // An unreadable record is treated like no record, so nothing is asked.
                    null
                } ?: return@withLock false
            if (mine(record)) return@withLock false
            if (takeover(record) !is Takeover.Asks) return@withLock false
            try {
                notMeStore.get() != fingerprint(record)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("not me", e)
                // If the stored answer can't be read, ask again rather than hide the prompt.
                true
            }
        }

    /** Remembers the pending deletion's fingerprint so it is not asked about again. */
    suspend fun notMe() {
        // Shares the lock with asksAboutElsewhere, so a check and a "not me" answer never
        // interleave.
        lock.withLock {
            val record = vault.deletion()
            if (record != null) {
                notMeStore.set(fingerprint(record))
            }
        }
    }

    private suspend fun checked(password: String): Boolean =
        try {
            // An empty password is refused without calling passwordMatches; a failing check counts
            // as a mismatch.
            password.isNotEmpty() && passwordMatches(password)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("password", e)
            false
        }

    /** True when the account is deleted but its tombstone has been missing for at least ten minutes. */
    private suspend fun noticeStalled(): Boolean {
        if (!vault.accountDeleted()) return false
        val groupId = vault.syncInfo().groupId ?: return false
        val missingSince = tombstoneMissingSince(groupId) ?: return false
        // With clock in milliseconds, 600_000 is ten minutes; exactly ten minutes already counts
        // as stalled.
        return clock() - missingSince >= STALL_MS
    }

    /** The names of the lists the device has not opened. If they cannot be read, no names are returned. */
    suspend fun unopened(): List<String> =
        try {
            unopenedLists()
        } catch (e: CancellationException) {
            // Rethrown before the general catch below, so cancelling the caller is not turned into
            // an empty result.
            throw e
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message.
            LOG.log(Level.WARNING, "deletion: the unopened lists could not be read: ${e.javaClass.simpleName}")
            emptyList()
        }

    /** The next-owner choice of every list the deleting account owns. A list is skipped when it is not
     *  configured for sync, has no group, is already being removed, has no active member that is this
     *  account, has no owner entry for that member, or cannot be read. */
    suspend fun choices(): List<NextOwnerChoice> {
        val choices = ArrayList<NextOwnerChoice>()
        for (list in lists()) {
            try {
                val info = list.syncInfo()
                if (!info.configured || info.groupId == null) continue
                if (list.removed()) continue
                val members = list.members()
                // Only an active member marked as this account counts; an inactive one leaves the
                // list out.
                val you = members.firstOrNull { it.isYou && it.active } ?: continue
                // The owner entry must carry the same member id as that active member.
                if (!members.any { it.role == Role.OWNER && it.memberId == you.memberId }) continue
                choiceOf(list, members)?.let { choices.add(it) }
            } catch (e: CancellationException) {
                // A cancellation must propagate, not be logged as a list that could not be read.
                throw e
            } catch (e: Exception) {
                // A failing list is logged and skipped, so the remaining lists are still checked.
                log("choices", e)
            }
        }
        return choices
    }

    /** Asks the relay to email a deletion code; false when there is no authorization or the request fails. */
    suspend fun sendCode(email: String): Boolean = try {
        val accountAuth = auth() ?: return false
        // Surrounding whitespace is trimmed before the address reaches the relay.
        relay.requestAccountCode(accountAuth, email.trim(), CodePurpose.DELETE)
        true
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates; otherwise the Exception catch below
        // would turn it into a false return.
        throw e
    } catch (e: Exception) {
        log("code", e)
        false
    }

    /**
     * The password is checked before the ticket is asked for. The ticket is then used to have the relay mark the account as deleting, and the deletion is stored.
     */
    suspend fun start(
        picks: List<DeletionPick>,
        password: String,
        email: String,
        code: String,
    ): StartResult =
        lock.withLock {
            // A wrong password returns before any relay call, so no ticket is spent.
            if (!checked(password)) return@withLock StartResult.WrongPassword
            val account = auth() ?: return@withLock StartResult.Offline
            val credentials = email.trim() to code.filterNot(Char::isWhitespace)
            // A ticket from an earlier call is reused only for the same trimmed e-mail and
            // whitespace-free code. A failed markDeleting leaves it held, so a retry does not ask
            // the relay for another.
            val ticket =
                heldTicket
                    ?.takeIf { it.first == credentials }
                    ?.second
                    ?: try {
                        relay.accountTicket(credentials.first, credentials.second, CodePurpose.DELETE)
                            ?: return@withLock StartResult.WrongCode
                    } catch (e: Exception) {
                        // Cancellation is rethrown so a cancelled coroutine is not reported as
                        // Offline.
                        if (e is CancellationException) throw e
                        log("ticket", e)
                        return@withLock if (
                            e is RelayException &&
                            e.code == 429
                        ) {
                            // A relay answer of 429 (too many requests) maps to TooMany. Every
                            // other failure maps to Offline.
                            StartResult.TooMany
                        } else {
                            StartResult.Offline
                        }
                    }.also { heldTicket = credentials to it }

            val marked =
                try {
                    relay.markDeleting(account, ticket)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    log("deleting", e)
                    return@withLock StartResult.Offline
                }
            // The ticket is spent once the relay has answered, whether or not it marked the account.
            heldTicket = null
            if (!marked) return@withLock StartResult.NeedNewCode

            // A stored deletion that mine() rejects is started over; otherwise its picks are merged and this device is moved to the end of the done list.
            val previous = vault.deletion()?.takeIf { mine(it) }
            val device = by(vault.syncInfo().deviceId)
            vault.setDeletion(
                Deletion(
                    picks = merged(previous?.picks.orEmpty(), picks),
                    done = (previous?.done.orEmpty() - device) + device,
                ),
            )
            StartResult.Started
        }


    /** What deleting one server's data came down to. */
    sealed interface Finish {
        /** It is gone. */
        data object Removed : Finish

        /** It changed underneath the record. Stop and ask again — never delete
         *  what is no longer there. */
        data object Changed : Finish

        /** The server said no, the database would not open, or the worker died.
         *  Nothing was removed. Ask again rather than continue. */
        data class Fialed(val why: String?) : Finish
    }

    /** Has the user shown they own this account? */
    suspend fun passwordIsRight(password: String): Boolean = checked(password)

    /** Record what the user chose, merged into the picks already on the record. */
    suspend fun pick(picks: List<DeletionPick>) {
        lock.withLock {
            // With no record on the vault the picks are dropped; nothing is created here.
            vault.deletion()?.let {
                vault.setDeletion(Deletion(merged(it.picks, picks), it.done))
            }
        }
    }

    /** The user read what is behind each choice and took it anyway. Recorded
     *  on the vault's `done` set, once. */
    suspend fun deleteAnyway() {
        lock.withLock {
            vault.deletion()?.let {
                // The check keeps a repeated call from rewriting the record.
                if ("acks" !in it.done) {
                    vault.setDeletion(Deletion(it.picks, it.done + "acks"))
                }
            }
        }
    }

    /** Pass after pass until the question is answered, every server has been
     *  emptied or there is nothing to delete, pausing between passes. */
    suspend fun drive(): DeletionState {
        while (true) {
            // run() releases the lock before the pause, so pick() and deleteAnyway() can update
            // the record between passes.
            val result = run()
            // NeedsPicks, Done and Idle end the loop; Waiting polls again after 3 seconds, every
            // other outcome after 5.
            when (result) {
                is DeletionState.NeedsPicks, DeletionState.Done, DeletionState.Idle -> return result
                is DeletionState.Waiting -> pause(WAIT_MS)
                else -> pause(RETRY_MS)
            }
        }
    }

    /** One pass over the recorded deletion; its outcome is published as the state. */
    suspend fun run(): DeletionState = lock.withLock {
        val record = try {
            vault.deletion()
        } catch (e: CancellationException) {
            // Rethrown before the general catch so cancelling the coroutine ends the pass instead
            // of being logged and published as Retrying.
            throw e
        } catch (e: Exception) {
            log("record", e)
            // A record that cannot be read is retried rather than treated as no deletion, which
            // would publish Idle and end drive().
            return publish(DeletionState.Retrying)
        } ?: return publish(DeletionState.Idle)

        // A record that fails mine() is left untouched.
        if (!mine(record)) return publish(DeletionState.Idle)
        // A Waiting state is kept rather than reset to Working.
        if (_state.value !is DeletionState.Waiting) _state.value = DeletionState.Working
        return publish(pass(Progress(record)))
    }

    private fun failed(): DeletionState =
        if (permanent) DeletionState.Stuck else DeletionState.Retrying

    private suspend fun pass(p: Progress): DeletionState {
        permanent = false
        val noticed = attempt("notice") { vault.accountDeleted() } ?: return failed()
        if (noticed || attempt("finished") { finishedElsewhere() } == true) return finishAndWipe()

        beforeNotice(p)?.let { return it }
        return finishAndWipe()
    }

    private suspend fun beforeNotice(p: Progress): DeletionState? {
        val waiting =
            attempt("barrier") {
                val noticed = vault.accountDeleted()
                // The barrier runs once per progress. Missing auth or a refused relay leaves it
                // unmarked and fails the pass.
                if (!p.contains("barrier")) {
                    val a = auth() ?: return@attempt null
                    if (!relay.deleting(a)) return@attempt null
                    if (!noticed) vault.postDeleting()
                    vault.clearPasses()
                    p.mark("barrier")
                }
                steps.pullVault()
                if (p.contains("acks")) emptyList()
                else {
                    // A deletion already noticed needs no acks. Acks are marked only once none are
                    // pending.
                    val pending = if (noticed) emptyList() else missingAcks()
                    if (pending.isEmpty()) p.mark("acks")
                    pending
                }
            } ?: return failed()
        if (waiting.isNotEmpty()) return DeletionState.Waiting(waiting)

        // Keep walking every list, but remember a Behind step.
        val choices = mutableListOf<NextOwnerChoice>()
        var behind = false
        val all = attempt("lists") { lists() } ?: return failed()
        for (list in all) {
            // A failing list step yields null and counts as Behind, so the remaining lists are
            // still walked.
            when (val step = attempt("list") { listStep(list, p) } ?: ListStep.Behind) {
                ListStep.Done -> {}
                ListStep.Behind -> behind = true
                is ListStep.Needs -> choices.add(step.choice)
            }
        }
        // Pending picks win over a Behind list; failure is reported only when no list needs a
        // choice.
        if (choices.isNotEmpty()) return DeletionState.NeedsPicks(choices)
        if (behind) return failed()
        return null
    }

    private suspend fun finishAndWipe(): DeletionState {
        val finished = attempt("finish") {
            // Posting is skipped once the account is already deleted, so a retry never posts
            // twice.
            if (!vault.accountDeleted()) {
                vault.postDeleted()
            }
            steps.pullVault()
            // Unechoed log entries mean the deletion cannot be finished yet, unless it was finished elsewhere.
            if (vault.logUnechoed()) {
                if (steps.refused(null)) {
                    permanent = true
                }
                return@attempt finishedElsewhere()
            }
            val group = vault.syncInfo().groupId ?: return@attempt false
            finish(group, vault.finalLog())
        } ?: false
        if (!finished) {
            return failed()
        }
        // Wipe runs only after finishing succeeded.
        attempt<Unit>("wipe") { steps.wipe() } ?: return failed()
        return DeletionState.Done
    }

    /**
     * Whether another phone took the deletion over and finished it: the relay refuses this vault for good
     * and keeps its tombstone, which this phone's vault may be too old to verify.
     */
    private suspend fun finishedElsewhere(): Boolean {
        val group = vault.syncInfo().groupId ?: return false
        return steps.refused(null) && relay.tombstone(group) is TombstoneRead.Deleted
    }

    // Names of other active, still-paired devices that have not acknowledged the deletion.
    private suspend fun missingAcks(): List<String> {
        val acked = vault.deletingAcks().toSet()
        val active = vault.activeDeviceIds().toSet()
        return vault.devices()
            .filter {
                !it.thisDevice && it.unpair == null &&
                    it.vaultDeviceId in active && it.vaultDeviceId !in acked
            }
            .map { device -> device.name.ifBlank { device.vaultDeviceId.take(6) } }
    }

    private suspend fun listStep(list: DeletionList, p: Progress): ListStep {
        val listId = list.id
        if (p.contains(listDone(listId))) return ListStep.Done

        val info = list.syncInfo()
        val group = info.groupId
        if (!info.configured || group == null) return ListStep.Done

        // A removed list that we are not leaving needs nothing more.
        if (list.removed() && !p.contains(leaving(listId))) {
            p.mark(listDone(listId))
            return ListStep.Done
        }

        // Ownership was already handed over; only leaving is left.
        if (!p.contains(handed(listId))) {
            val members = list.members()
            val me = members.firstOrNull { it.isYou }
            val owner = members.firstOrNull { it.role == Role.OWNER && it.active }
            val iAmOwner = me != null && owner?.memberId == me.memberId
            val keptPick = p.pickFor(listId)

            // A non-owner with no kept pick skips the handover and goes straight to leaving.
            if (keptPick == null) {
                if (iAmOwner) {
                    val choice = choiceOf(list, members)
                    if (choice != null) return ListStep.Needs(choice)
                    // No one left to take over: erase the whole group.
                    return erase(list, group, p)
                }
            } else {
                val target: String
                if (iAmOwner) {
                    if (members.any { it.memberId == keptPick && it.active && !it.isYou }) {
                        list.transferOwner(keptPick)
                        target = keptPick
                    } else {
                        // The kept pick is no longer a valid owner; ask again.
                        p.dropPick(listId)
                        val choice = choiceOf(list, members) ?: return ListStep.Behind
                        return ListStep.Needs(choice)
                    }
                } else {
                    // A non-owner with a kept pick waits for the current active owner; with none,
                    // the step is behind.
                    target = owner?.memberId ?: return ListStep.Behind
                }

                steps.push(list)
                // Ownership is sent only after every local log entry has been echoed back;
                // otherwise the step reports behind.
                if (list.logUnechoed()) return behindOn(list)
                steps.sendOwner(list)
                // Handed is marked only once the relay shows the target as owner, so a retry
                // repeats push and send rather than leaving without a handover.
                if (!steps.ownerAtRelay(list, target)) return ListStep.Behind
                p.mark(handed(listId))
            }
        }

        return leave(list, p)
    }

    /**
     * Erase the list's group from the relay and report what is left to do: done when the group
     * is gone, otherwise a choice of the next owner among the list's members, if there is one.
     */
    private suspend fun erase(list: DeletionList, group: String, p: Progress): ListStep {
        // A missing token or an empty member id is a permanent failure, raised before the relay is
        // called.
        val token = list.relayToken() ?: throw PermanentStep("a synced list with no token")
        val me = list.myRelayMember().orEmpty().also { if (it.isEmpty()) throw PermanentStep("no relay member") }
        val result =
            try {
                eraseRelay(list).eraseGroup(group, me, token)
            } catch (e: RelayException) {
                // The relay no longer has the group, so it counts as erased.
                if (e.code != 404 && e.code != 410) throw e
                EraseResult.Erased
            }
        // Only a Members result falls through: the list is pushed onto the steps before a next
        // owner is sought.
        when (result) {
            EraseResult.Erased -> {
                p.mark(listDone(list.id))
                return ListStep.Done
            }
            is EraseResult.Members -> steps.push(list)
            EraseResult.Vault -> throw PermanentStep("a list's group read as a vault")
        }
        // The group still has members: look for one to hand the list to.
        val members = list.members()
        val choice = choiceOf(list, members)
        // With no member to choose, the list is left Behind rather than failing.
        return if (choice != null) ListStep.Needs(choice) else ListStep.Behind
    }

    private suspend fun leave(list: DeletionList, p: Progress): ListStep {
        val id = list.id

        if (!p.contains(leaving(id))) p.mark(leaving(id))

        if (!list.removed()) list.myRole()?.let { list.leaveList() }
        steps.push(list)

        // An unechoed log keeps the list behind before ownership is handed on or any member is
        // revoked.
        if (!list.removed() && list.logUnechoed()) return behindOn(list)

        // Hand ownership on before the members are revoked.
        steps.sendOwner(list)

        // Revoke the list's members
        val report = steps.revoke(list)
        when {
            report.refused.isNotEmpty() -> {
                permanent = true

                return ListStep.Behind
            }

            // Without revoking itself, the list counts as done only once it is removed and no
            // revokes are pending.
            !report.revokedSelf && (!list.removed() || list.pendingRevokes().isNotEmpty()) ->
                return ListStep.Behind
        }

        p.mark(listDone(id))

        return ListStep.Done
    }

    /**
     * Reports the list as behind, and records a permanent failure when the steps say the list
     * was refused.
     */
    private suspend fun behindOn(l: DeletionList): ListStep {

        if (steps.refused(l)) {
            permanent = true
        }

        return ListStep.Behind
    }

    /**
     * Finishes the deletion on the relay with [finalLog]; a 410 means the relay finished it already.
     * Without a session, or when that call fails otherwise, reads the group's tombstone instead (at
     * most once every 15 seconds) and verifies it.
     *
     * @return whether the deletion is confirmed.
     */
    private suspend fun finish(group: String, finalLog: ByteArray?): Boolean {
        // Without a final log there is nothing to send; the tombstone read below still confirms.
        if (finalLog != null) auth()?.run {

            try {
                relay.finishDelete(this, finalLog)

                return true
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine is not logged or counted as a failed call.
                throw e
            } catch (e: Exception) {
                log("finish-delete", e)
                // As when another phone took the deletion over and finished it: this phone's vault
                // may be too old to verify that phone's tombstone.
                if (e is RelayException && e.code == 410) return true

                if (isPermanent(e)) {
                    permanent = true
                }
            }
        }

        val now = clock()
        val last = tombstoneReadAt

        // Read the tombstone at most once every 15 seconds.
        if (last == null || now - last >= TOMBSTONE_EVERY_MS) {
            // The time is stored before the read, so a read that fails or finds no tombstone also
            // waits the full 15 seconds.
            tombstoneReadAt = now
        } else {
            return false
        }

        val read = try {
            relay.tombstone(group)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("tombstone", e)

            return false
        }
        // Only a Deleted tombstone is verified; any other read leaves the deletion unconfirmed.
        if (read !is TombstoneRead.Deleted) return false

        return vault.verifyTombstone(read.log)
    }

    /**
     * Whom to hand a list to: its other active administrators and owners first, then its
     * members, in the order they are given. Null when no other active member is left.
     */
    private suspend fun choiceOf(l: DeletionList, members: List<MemberInfo>): NextOwnerChoice? {
        val others = members.filter { it.active && !it.isYou }
        if (others.isEmpty()) return null

        // Admins and owners come before plain members; an active member with any other role is
        // left out of the choice.
        return NextOwnerChoice(l.id, l.name, others.filter { it.role == Role.ADMIN || it.role == Role.OWNER } + others.filter { it.role == Role.MEMBER })
    }


    /**
     * Runs one step. A failure is logged and comes back as null; if it can never succeed on a
     * retry, that is remembered in [permanent]. Cancellation is passed on untouched.
     */
    private suspend fun <T> attempt(step: String, block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that coroutine cancellation is never logged,
            // marked permanent or turned into null.
            throw e
        } catch (e: Exception) {
            log(step, e)
            // Only a permanent failure sets the flag; a failure a retry might fix leaves it as it
            // is.
            if (isPermanent(e)) permanent = true
            null
        }

    private fun publish(s: DeletionState): DeletionState {
        _state.value = s
        return s
    }

    private fun log(step: String, e: Exception) {
        // Only the exception's class name is logged, never its message.
        LOG.log(Level.INFO, "deletion $step: ${e.javaClass.simpleName}")
    }

    private sealed interface ListStep {
        data object Behind : ListStep

        data object Done : ListStep

        data class Needs(val choice: NextOwnerChoice) : ListStep
    }

    /** The saved deletion record; every change is written back to the vault. */
    private inner class Progress(record: Deletion) {
        private var picks: List<DeletionPick> = record.picks
        private val done: MutableList<String> = record.done.toMutableList()

        fun contains(step: String) = step in done

        /** The member picked last for [listId], if any. */
        fun pickFor(listId: String): String? = picks.lastOrNull { it.listId == listId }?.memberId

        suspend fun mark(step: String) {
            // Marking a step twice writes nothing the second time.
            if (step in done) return
            done.add(step)
            save()
        }

        suspend fun dropPick(listId: String) {
            // Saves even when no pick for listId existed.
            picks = picks.filter { it.listId != listId }
            save()
        }

        private suspend fun save() {
            // done is copied, so later marks do not change a record already handed to the vault.
            vault.setDeletion(Deletion(picks, done.toList()))
        }
    }

    private sealed interface Takeover {
        data class Asks(val device: String) : Takeover

        data object Auto : Takeover

        data object No : Takeover
    }
}
