/*
 * Lists the calls the account deletion needs from one shared list. DeletionNotice uses sync info,
 * the removed flag, members, relay token and relay member to decide whether this device owns a
 * group alone and may erase it.
 */
package dev.tasks.app.sync

import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Role
import uniffi.tasks_core.SyncInfo

/**
 * The slice of a shared list that the account deletion uses.
 */
interface DeletionList {
    val id: String
    val name: String
    suspend fun myRole(): Role?
    suspend fun members(): List<MemberInfo>
    /**
     * DeletionNotice skips erasing a list when this returns null or an empty string.
     */
    suspend fun myRelayMember(): String?
    suspend fun transferOwner(memberId: String)
    suspend fun leaveList()
    suspend fun pendingRevokes(): List<String>
    suspend fun relayToken(): String?
    suspend fun syncInfo(): SyncInfo
    suspend fun removed(): Boolean
    suspend fun logUnechoed(): Boolean
}
