package dev.tasks.app.sync

/**
 * The current account's sign-up code, invite pass and relay flags, for inviters built without
 * their own sources. The [AccountKeeper] last built registers itself here.
 */
object AccountStore {
    @Volatile
    internal var keeper: AccountKeeper? = null

    /** Set when the relay refused this account's sign-up permission. */
    @Volatile
    var refused: Boolean = false

    /** The relay's legacy window, as last read. */
    @Volatile
    var legacyWindowOpen: Boolean = false

    /** The sign-up code stored in the vault, or empty. */
    suspend fun currentSignupCode(): String = (keeper?.vault as? SignupCodes)?.signupCode().orEmpty()

    /** A sign-up pass to hand out with an invite, or empty. */
    suspend fun currentSignupPass(): String = keeper?.signupPassForInvite().orEmpty()
}
