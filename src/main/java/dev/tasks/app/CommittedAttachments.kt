/*
 * Relays every committed-attachment string from the transfers to the view model through an
 * AttachmentsChangedCollector.
 */
package dev.tasks.app

import dev.tasks.app.sync.files.AttachmentTransfers
import dev.tasks.app.ui.TasksViewModel

suspend fun collectCommittedAttachments(
  transfers: AttachmentTransfers,
  vm: TasksViewModel,
) {
  transfers.committed.collect(AttachmentsChangedCollector(vm))
}
