package dev.tasks.app.sync

/**
 * Admits a joiner's request through the given host. Abstract so a fake can replace the backend
 * in tests.
 */
fun interface HostAdmitter {
    /**
     * The result is nullable, so callers need a path for no answer.
     */
    suspend fun admit(host: RecoveryHost, request: String, token: String): String?
}
