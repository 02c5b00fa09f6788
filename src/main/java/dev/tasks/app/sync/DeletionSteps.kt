package dev.tasks.app.sync

/**
 * The steps the account deletion takes against lists, the vault and the relay.
 */
interface DeletionSteps {
    /**
     * push, pullVault and ownerAtRelay report success as a Boolean, while revoke returns a
     * RemoverReport.
     */
    suspend fun push(list: DeletionList): Boolean
    suspend fun pullVault(): Boolean
    suspend fun ownerAtRelay(list: DeletionList, memberId: String): Boolean
    suspend fun revoke(list: DeletionList): RemoverReport

    /** Whether the relay refused the push for [list]; `false` unless overridden. */
    suspend fun refused(list: DeletionList?): Boolean = false
    /**
     * sendOwner and wipe return nothing, so a failure can only surface as an exception.
     */
    suspend fun sendOwner(list: DeletionList)
    suspend fun wipe()
}
