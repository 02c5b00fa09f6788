package dev.tasks.app.sync

/**
 * The change-email outcome.
 */
sealed interface ChangeEmailResult {
    /** The email is changed. */
    data object Done : ChangeEmailResult

    /** This device is being deleted; the caller tears down. */
    data object Deleting : ChangeEmailResult

    /** The new address is taken. */
    data object Taken : ChangeEmailResult

    /** The device is offline: retry later. */
    data object Offline : ChangeEmailResult

    /** A new verification code is needed. */
    data object NeedNewCode : ChangeEmailResult
}
