package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import dev.tasks.app.data.RustTasks

import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Role
import uniffi.tasks_core.SyncInfo

/** The real open list, as far as the sharing screen needs it. */
class OpenDeletionList(val open: OpenList) : DeletionList {
    /**
     * A getter, so every read goes back to open.sync, while people and authority below are cast
     * once at construction.
     */
    private val sync: SyncPort get() = open.sync

    // The roster ops live on the member-disclosure slices; a list whose
    // sync handle lacks either is refused up front.
    private val people: PeoplePort =
        sync as? PeoplePort ?: throw IllegalArgumentException("not a core list")
    /**
     * Runs after the PeoplePort cast. A handle lacking either slice fails the same way, so the
     * message cannot tell which slice is missing.
     */
    private val authority: AuthorityPort =
        sync as? AuthorityPort ?: throw IllegalArgumentException("not a core list")

    override val id: String = open.id
    override val name: String = open.name

    override suspend fun syncInfo(): SyncInfo = sync.syncInfo()
    override suspend fun relayToken(): String? = sync.relayToken()
    override suspend fun removed(): Boolean = sync.removed()

    override suspend fun myRole(): Role = people.myRole()
    override suspend fun members(): List<MemberInfo> = people.members()
    /**
     * The only call served by the authority slice, yet every list must still pass that cast.
     */
    override suspend fun myRelayMember(): String? = authority.myRelayMember()
    override suspend fun transferOwner(memberId: String) = people.transferOwner(memberId)
    override suspend fun leaveList() = people.leaveList()
    override suspend fun pendingRevokes(): List<String> = people.pendingRevokes()

    override suspend fun logUnechoed(): Boolean =
        // A sync handle without the room's echo record counts as nothing
        // unechoed.
        (sync as? RustTasks)?.logUnechoed() ?: false
}
