package dev.tasks.app.sync

/** Outcome of storing relay credentials. */
sealed interface CredentialsResult {
    data object Ok : CredentialsResult
    /**
     * Stale carries a generation number, while Ok holds no data.
     */
    data class Stale(val generation: Long) : CredentialsResult
}
