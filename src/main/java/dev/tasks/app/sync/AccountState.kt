package dev.tasks.app.sync

/**
 * Where this device is on the account journey.
 *
 * `SigningUp.bound` tells whether the account being set up is already bound
 * to a store or still has to be stored when the setup finishes.
 */
sealed interface AccountState {
    data object None : AccountState
    /**
     * bound defaults to false, so a new signup counts as still needing to be stored.
     */
    data class SigningUp(val email: String, val bound: Boolean = false) : AccountState
    data class Ready(val email: String) : AccountState

    /**
     * The account needs a one-time migration before it can sync.
     */
    data object NeedsMigration : AccountState
}
