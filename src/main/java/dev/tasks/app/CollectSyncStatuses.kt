/*
 * Collects the hub's status maps, passing each to a SyncStatusCollector for the attachment
 * transfers.
 */
package dev.tasks.app

import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.files.AttachmentTransfers

suspend fun collectSyncStatuses(
  hub: SyncHub,
  transfers: AttachmentTransfers,
) {
  hub.statuses.collect(SyncStatusCollector(transfers))
}
