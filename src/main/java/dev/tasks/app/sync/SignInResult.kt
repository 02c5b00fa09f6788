package dev.tasks.app.sync

/**
 * Sealed, so a `when` over a sign-in result must handle every case listed here.
 */
sealed interface SignInResult {
    data object Done : SignInResult
    data object Unlock : SignInResult
    data object WrongCode : SignInResult
    data object TooMany : SignInResult
    data object Offline : SignInResult
    /** The password is too short. */
    data object PasswordTooShort : SignInResult
    /** A word that was not accepted: [n] is its position, [word] the word itself. */
    data class UnknownWord(val n: Int, val word: String) : SignInResult
    /** The account is already paired elsewhere. */
    data object PairedElsewhere : SignInResult
    data object WrongLength : SignInResult
}
