package dev.tasks.app.sync

/** Outcome of a recovery. */
sealed interface RecoverResult {
    /** Recovery finished; [otherDevices] lists the account's other devices. */
    data class Done(
        val otherDevices: List<DeviceRow>,
    ) : RecoverResult

    /**
     * These object cases carry no details; only Done and UnknownWord hold data for the caller.
     */
    data object Unlock : RecoverResult

    data object WrongLength : RecoverResult

    /** The [n]th word, [word], was not recognised. */
    data class UnknownWord(
        val n: Int,
        val word: String,
    ) : RecoverResult

    data object TooMany : RecoverResult

    data object PairedElsewhere : RecoverResult

    data object Offline : RecoverResult
}
