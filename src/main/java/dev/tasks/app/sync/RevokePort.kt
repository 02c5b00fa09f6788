/*
 * Revokes a device, by its id, from a sync port group.
 */
package dev.tasks.app.sync

interface RevokePort {
    suspend fun revoke(group: SyncPort, deviceId: String)
}
