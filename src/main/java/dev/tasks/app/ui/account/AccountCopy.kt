package dev.tasks.app.ui.account

import dev.tasks.app.sync.SignInResult
import dev.tasks.app.sync.SignUpResult

/**
 * The account screens' words.
 *
 * One file, one voice.
 */

// Welcome.
const val WELCOME_TITLE = "Kromba"
const val WELCOME_BODY = "Shared lists for your household, on every phone."
const val WELCOME_INVITED = "Sign up to join the list you were invited to."
const val WELCOME_SIGN_UP = "Sign up"
const val WELCOME_SIGN_IN = "I already have an account"
const val WELCOME_WORDS = "Use recovery words"

// Sign up.
const val SIGN_UP_TITLE = "Sign up"
const val EMAIL_FIELD = "Email"
const val CONTINUE = "Continue"
const val CODE_FIELD = "6-digit code"
const val NEW_CODE = "Send a new code"
const val PASSWORD_BODY = "Choose a password. You'll use it with your email to sign in on a new phone."
const val NEW_PASSWORD_TITLE = "Set a new password"
const val NEW_PASSWORD_BODY = "Your old password is not needed. Choose a new one for signing in with your email."

const val SETTING_UP = "Setting up your account…"
const val SIGN_UP_TIMED_OUT = "That sign-up timed out. Enter your email again."

// Worded so it does not tell whether the email can be used.
const val CODE_SENT = "If that email can be used, a code is on its way."

const val SIGNUP_CODE_BODY = "Kromba isn't open to everyone yet. Enter the sign-up code you were given."
const val SIGNUP_CODE_FIELD = "Sign-up code"
const val SIGNUP_CODE_WRONG = "That sign-up code didn't work. Check it and try again."

const val WRONG_CODE = "That code didn't work. Check it, or send a new one."
const val CODE_EXPIRED = "That code has expired. Send a new one."
const val EMAIL_EXISTS = "This email already has an account. Use a different email for this phone."

// Sign in.
const val SIGN_IN_TITLE = "Sign in"
const val SIGN_IN_UNLOCK = "That email and password didn't open an account. Check them and try again."
const val WORDS_TITLE = "Use recovery words"
const val WORDS_BODY = "Enter the 12 words you wrote down when you signed up."
const val WORDS_FIELD = "Recovery words"
const val WORDS_UNLOCK = "Those words didn't open an account. Check them and try again."

const val SIGNING_IN = "Getting your lists back…"
const val LOADING = "Loading…"

/**
 * The count 12 also appears in WORDS_BODY; keep them in step.
 */
const val WRONG_LENGTH = "Enter all 12 words."
const val TOO_MANY = "Too many tries. Wait a minute and try again."
/**
 * Shown when this phone is already paired with other devices. The copy points
 * at the way out instead of leaving the phone stuck.
 */
const val PAIRED_ELSEWHERE =
    "This phone is paired with your other devices. Unpair it there first, or pair it instead."

const val OFFLINE = "Couldn't reach the relay. Try again."

/**
 * n is printed as passed, so the caller decides whether it counts from 1.
 */
fun unknownWordText(word: String, n: Int) = "“$word” isn't a recovery word (word $n)."

/**
 * Map every [SignUpResult] to user-facing text. Exhaustive `when`, no `else`:
 * a new error must be chosen its words here, never inherit somebody else's.
 * Null for [SignUpResult.Done].
 */
fun signUpErrorText(result: SignUpResult): String? = when (result) {
    // Null means success, which has no error text.
    SignUpResult.Done -> null
    SignUpResult.WrongCode -> WRONG_CODE
    SignUpResult.NeedNewCode -> CODE_EXPIRED
    SignUpResult.Exists -> EMAIL_EXISTS
    // A refused permission is worded as a bad sign-up code.
    SignUpResult.PermissionRefused -> SIGNUP_CODE_WRONG
    // The same literal appears in signInErrorText; change both together so the stated minimum
    // matches.
    SignUpResult.PasswordTooShort -> "At least 8 characters."
    SignUpResult.Offline -> OFFLINE
    // Unlike NeedNewCode, this sends the user back to the email step rather than asking for a new
    // code.
    SignUpResult.TimedOut -> SIGN_UP_TIMED_OUT
}

/** Map every [SignInResult]; same rules as [signUpErrorText]. */
fun signInErrorText(result: SignInResult, words: Boolean): String? = when (result) {
    // Null means success, which has no error text.
    SignInResult.Done -> null
    SignInResult.WrongCode -> WRONG_CODE
    // The same result gets different wording depending on how the user tried: recovery words when
    // words is true, email and password otherwise.
    SignInResult.Unlock -> if (words) WORDS_UNLOCK else SIGN_IN_UNLOCK
    is SignInResult.UnknownWord -> unknownWordText(result.word, result.n)
    SignInResult.WrongLength -> WRONG_LENGTH
    SignInResult.TooMany -> TOO_MANY
    SignInResult.PasswordTooShort -> "At least 8 characters."
    SignInResult.PairedElsewhere -> PAIRED_ELSEWHERE
    SignInResult.Offline -> OFFLINE
}
