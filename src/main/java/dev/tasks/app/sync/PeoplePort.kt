package dev.tasks.app.sync

import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Role
import uniffi.tasks_core.RotationDue

/** Membership, rotation and removal: the member slice of the core's surface. */
interface PeoplePort {
    /** Own role in the list. */
    suspend fun myRole(): Role
    suspend fun members(): List<MemberInfo>
    suspend fun setRole(memberId: String, role: Role)
    suspend fun removeMember(memberId: String)
    /** Transfers ownership to [memberId]. */
    suspend fun transferOwner(memberId: String)
    suspend fun leaveList()
    suspend fun rotationDue(): RotationDue
    /**
     * Unsigned result: converting it to Long wraps any value above Long.MAX_VALUE to a negative.
     */
    suspend fun rotateKeys(): ULong
    /** Whether a key rotation is still pending. */
    suspend fun rotationPending(): Boolean
    suspend fun setMyName(name: String)
    /** Device ids this owner still owes a signed revoke. */
    suspend fun pendingRevokes(): List<String>
    suspend fun confirmRevoked(deviceId: String)
    /** Whether this device has been removed. */
    suspend fun removed(): Boolean
}
