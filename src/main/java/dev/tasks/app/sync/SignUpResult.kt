package dev.tasks.app.sync

/** Result of the signup step. */
sealed interface SignUpResult {
    /**
     * Data objects compare by type and print their own name, so results match with `is` or `==`.
     */
    data object Done : SignUpResult
    /** The account already exists. */
    data object Exists : SignUpResult
    /** The code can no longer be used: a new one is needed. */
    data object NeedNewCode : SignUpResult
    data object WrongCode : SignUpResult
    data object Offline : SignUpResult
    /** The attempt timed out. */
    data object TimedOut : SignUpResult
    /** The relay refused the request. */
    data object PermissionRefused : SignUpResult
    /** The password is too short. */
    data object PasswordTooShort : SignUpResult
}
