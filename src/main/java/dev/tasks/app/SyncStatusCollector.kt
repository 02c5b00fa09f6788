/*
 * For each account in an emitted map whose status is Online, passes its id and lastSync to the
 * attachment transfers; other statuses are skipped.
 */
package dev.tasks.app

import dev.tasks.app.sync.SyncStatus
import dev.tasks.app.sync.files.AttachmentTransfers

import kotlinx.coroutines.flow.FlowCollector

class SyncStatusCollector(
  private val transfers: AttachmentTransfers,
) : FlowCollector<Map<String, SyncStatus>> {
  override suspend fun emit(value: Map<String, SyncStatus>) {
    for ((accountId, status) in value) {
      if (status is SyncStatus.Online) {
        transfers.onOnline(accountId, status.lastSync)
      }
    }
  }
}
