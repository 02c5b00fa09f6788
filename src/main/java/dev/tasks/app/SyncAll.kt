/*
 * Runs the hub's syncAll and suspends until it finishes; errors are not caught.
 */
package dev.tasks.app

import dev.tasks.app.sync.SyncHub

internal suspend fun syncAll(hub: SyncHub) {
    hub.syncAll()
}
