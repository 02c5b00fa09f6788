/*
 * Brings relay-side roles in line with the roles recorded in each list's log, for lists whose sync
 * is an AuthorityPort and where this device holds OWNER on the relay. pass walks the lists under a
 * mutex and, per list, either hands ownership to another owner found in the log or pushes role
 * changes, gathering sent actions and failure strings into an AuthorityReport. handoverOwed and
 * ownerConfirmed query the relay without the mutex. refusedHandover is shared: a refused transfer
 * in pass adds to it, and handoverOwed reads it.
 */
package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.Role

class RelayAuthority(
    private val lists: () -> List<OpenList>,
    private val api: suspend (OpenList) -> RelayApi,
) {
    /**
     * Held for a whole pass, so two pass calls never overlap; the other public methods do not take
     * it.
     */
    private val lock = Mutex()
    /**
     * Entries are only ever added, so once a transfer is refused, handoverOwed returns false for
     * that list for the life of this instance.
     */
    internal val refusedHandover: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    /**
     * A non-null only limits the pass to that list id; with null, every list is visited.
     */
    suspend fun pass(only: String? = null): AuthorityReport {
        lock.withLock {
            val sent = ArrayList<String>()
            val failures = ArrayList<String>()
            for (list in lists()) {
                if (only != null && list.id != only) continue
                val authority = list.sync as? AuthorityPort ?: continue
                try {
                    passList(list, authority, sent, failures)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than being counted as a read failure.
                    throw e
                } catch (e: Exception) {
                    // Catches errors raised outside call(), such as from members() or logRoles,
                    // and keeps going with the next list.
                    failures.add("${list.id}/read: ${e.javaClass.simpleName}")
                }
            }
            if (failures.isNotEmpty()) LOG.log(Level.INFO, "authority pass: ${failures.size} failed")
            return AuthorityReport(sent, failures)
        }
    }

    /**
     * Returns true only when this device is the relay owner and the first owner in the log is some
     * other member. A relay 401, 403 or 404 yields false, while other relay errors propagate.
     */
    suspend fun handoverOwed(list: OpenList): Boolean {
        val authority = list.sync as? AuthorityPort ?: return false
        if (list.id in refusedHandover) return false
        if (!list.sync.syncInfo().configured) return false
        val me = authority.myRelayMember().orEmpty()
        if (me.isEmpty()) return false
        val members = try {
            api(list).members()
        } catch (e: RelayException) {
            if (refusesThisDevice(e)) return false
            if (e.code == 404) return false
            throw e
        }
        val roles = members.associate { it.member to it.role }
        if (roles[me] != Role.OWNER) return false
        // For example, if the relay says this device is OWNER and the log's first owner is member
        // B, the result is true.
        return ownerOtherThan(logRoles(authority), me) != null
    }

    /**
     * Relay errors propagate to the caller.
     */
    suspend fun ownerConfirmed(list: OpenList, memberId: String): Boolean {
        val authority = list.sync as? AuthorityPort ?: return false
        val me = authority.relayMember(memberId)
        return api(list).members().any { it.member == me && it.role == Role.OWNER }
    }

    // Inactive members in the log count as plain members.
    private suspend fun logRoles(authority: AuthorityPort): List<Pair<String?, Role>> =
        authority.members().map {
            // relayMember may return null; such entries are skipped in passList.
            authority.relayMember(it.memberId) to (if (it.active) it.role else Role.MEMBER)
        }

    // Only the first owner in the log is considered.
    private fun ownerOtherThan(
        logRoles: List<Pair<String?, Role>>,
        me: String
    ): String? = logRoles.firstOrNull { it.second == Role.OWNER }?.first?.takeIf { it != me }

    private suspend fun passList(
        list: OpenList,
        authority: AuthorityPort,
        sent: MutableList<String>,
        failures: MutableList<String>,
    ) {
        val sync = list.sync
        // Unconfigured or paused lists are skipped without adding a failure.
        if (!sync.syncInfo().configured || sync.syncPaused()) return
        val me = authority.myRelayMember().orEmpty()
        if (me.isEmpty()) return
        val api = api(list)
        val members = api.members()
        val byRelay = members.associate { it.member to it.role }
        if (byRelay[me] != Role.OWNER) return
        val logRoles = logRoles(authority)

        val successor = ownerOtherThan(logRoles, me)
        if (successor == null) {
            // No other owner in the log to hand over to.
            if (sync.removed()) return
        } else {
            // A refusal (401/403) marks the list so handoverOwed stops reporting it.
            if (call(failures, "${list.id}/owner") {
                    try {
                        api.transferOwner(successor)
                    } catch (e: RelayException) {
                        if (refusesThisDevice(e)) refusedHandover += list.id
                        throw e
                    }
                } != null) {
                sent.add("${list.id}/owner/$successor")
            }
            // Whether the transfer succeeded or failed, role syncing waits for a later pass.
            return
        }
        // Bring the relay's roles in line with the log; this device and owners are skipped,
        // members unknown to the relay count as plain members.
        for ((target, role) in logRoles) {
            if (target == null || target == me || role == Role.OWNER) continue

            // For example, if the log gives X a non-member role and the relay has no entry for X,
            // setRole is called. If the log says MEMBER and the relay has no entry, nothing is
            // sent.
            if ((byRelay[target] ?: Role.MEMBER) != role) {
                if (call(
                        failures,
                        "${list.id}/role"
                    ) { api.setRole(target, role) } != null) {
                    sent.add("${list.id}/$target/${role.name.lowercase()}")
                }
            }
        }
    }

    /**
     * Returns Unit on success and null on failure, so callers check != null before recording a
     * sent action.
     */
    private suspend fun call(
        failures: MutableList<String>,
        step: String,
        block: suspend () -> Unit
    ): Unit? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failures.add("$step: ${e.javaClass.simpleName}")
            null
        }

    companion object {
        fun refusesThisDevice(e: RelayException): Boolean = e.code == 401 || e.code == 403
        val LOG: Logger = Logger.getLogger("RelayAuthority")
    }
}
