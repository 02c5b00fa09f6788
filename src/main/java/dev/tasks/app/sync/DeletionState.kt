package dev.tasks.app.sync

/** Progress of the account deletion. */
sealed interface DeletionState {
    /**
     * Idle, Working, Retrying, Done and Stuck carry no data. Only NeedsPicks and Waiting hold
     * details.
     */
    data object Idle : DeletionState
    data object Working : DeletionState
    data object Retrying : DeletionState

    /** A next owner has to be chosen for these lists. */
    data class NeedsPicks(val choices: List<NextOwnerChoice>) : DeletionState

    /** Waiting on these devices. */
    data class Waiting(val devices: List<String>) : DeletionState
    data object Done : DeletionState
    data object Stuck : DeletionState
}
