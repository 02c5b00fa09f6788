package dev.tasks.app.sync

/** The sync change-password outcome. */
sealed interface ChangePasswordResult {
    /** The relay changed the password. */
    data object Done : ChangePasswordResult
    /** This device is being deleted; the caller tears down. */
    data object Deleting : ChangePasswordResult

    /** The entered current password is not this account's password. */
    data object WrongCurrent : ChangePasswordResult

    /** A code must be sent first. */
    data object NeedsCode : ChangePasswordResult

    /** The relay or its network is unreachable. */
    data object Offline : ChangePasswordResult

    /** The new password is too short. */
    data object TooShort : ChangePasswordResult

    /** The relay refused the request. */
    data object Refused : ChangePasswordResult
}
