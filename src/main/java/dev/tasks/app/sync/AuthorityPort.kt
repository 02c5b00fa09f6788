package dev.tasks.app.sync

import uniffi.tasks_core.MemberInfo

/**
 * Reads of a group's member ledger and of the relay identity of its members.
 */
interface AuthorityPort {
    /** The group's members. */
    suspend fun members(): List<MemberInfo>

    /** This device's relay account, or null while it has none. */
    suspend fun myRelayMember(): String?

    /**
     * The relay member a group member resolves to, or null while it resolves to none.
     */
    suspend fun relayMember(memberId: String): String?
}
