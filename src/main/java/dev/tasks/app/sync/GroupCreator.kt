package dev.tasks.app.sync

/**
 * Creates a group with this device's registration and returns the new group's id.
 */
fun interface GroupCreator {
    /**
     * Suspends until the group exists, then returns its id.
     */
    suspend fun create(
        url: String,
        deviceId: String,
        deviceKey: ByteArray,
        tokenHash: ByteArray,
        member: String,
        pass: String,
    ): String
}
