package dev.tasks.app.sync

/**
 * Obtains a fresh pass for enrolment. Abstract so a fake can replace the backend in tests.
 */
fun interface GroupPasses {
    /** Returns a fresh pass string, or null when there is none. */
    suspend fun take(): String?

}
