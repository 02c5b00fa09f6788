package dev.tasks.app.sync

/** Storage for the persistent signup code. */
interface SignupCodes {
    /**
     * Nullable, so callers must handle the case where no code is available.
     */
    suspend fun signupCode(): String?

    suspend fun setSignupCode(code: String?)
}
