/*
 * Adapts the core to AttachmentPort: each method's body is a lambda passed to rust.call, which
 * supplies the object it queries. Four methods forward their arguments unchanged; currentFileId
 * and taskPresence build their answers from task lookups.
 */
package dev.tasks.app.sync.files

import dev.tasks.app.data.RustTasks
import uniffi.tasks_core.NewAttachment
import uniffi.tasks_core.RelayFile

class RustAttachmentPort(private val rust: RustTasks) : AttachmentPort {
    override suspend fun addAttachment(taskId: TaskId, attachment: NewAttachment, now: String) =
        rust.call { it.addAttachment(taskId, attachment, now) }

    override suspend fun replaceAttachmentFile(
        taskId: TaskId,
        attachmentId: AttachmentId,
        attachment: NewAttachment,
        now: String,
    ) = rust.call { it.replaceAttachmentFile(taskId, attachmentId, attachment, now) }

    override suspend fun filesToSweep(relayFiles: List<RelayFile>, now: String): List<FileId> =
        rust.call { it.filesToSweep(relayFiles, now) }

    override suspend fun filesToRestore(relayFiles: List<RelayFile>): List<FileId> =
        rust.call { it.filesToRestore(relayFiles) }

    /**
     * Null if task returns null, the task has no attachments, or none has attachmentId; the first
     * match wins.
     */
    override suspend fun currentFileId(taskId: TaskId, attachmentId: AttachmentId): FileId? =
        rust.call { c -> c.task(taskId)?.attachments?.firstOrNull { it.id == attachmentId }?.fileId }

    override suspend fun taskPresence(taskId: TaskId): TaskPresence = rust.call { c ->
        when {
            // Order matters: a task that task returns null for but taskExists reports counts as
            // Hidden.
            c.task(taskId) != null -> TaskPresence.Visible
            c.taskExists(taskId) -> TaskPresence.Hidden
            else -> TaskPresence.Gone
        }
    }
}
