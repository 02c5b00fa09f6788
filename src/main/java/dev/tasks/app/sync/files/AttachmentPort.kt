package dev.tasks.app.sync.files

import uniffi.tasks_core.NewAttachment
import uniffi.tasks_core.RelayFile

/** The attachment calls the transfers make on one list's core. */
interface AttachmentPort {
    suspend fun addAttachment(taskId: TaskId, attachment: NewAttachment, now: String)

    suspend fun replaceAttachmentFile(taskId: TaskId, attachmentId: AttachmentId, attachment: NewAttachment, now: String)

    /** Files the relay holds that no attachment of the list still needs. */
    suspend fun filesToSweep(relayFiles: List<RelayFile>, now: String): List<FileId>

    /** Files the relay marks deleted that an attachment of the list still needs. */
    suspend fun filesToRestore(relayFiles: List<RelayFile>): List<FileId>

    /** The file [attachmentId] of [taskId] now points at, or null when there is none. */
    suspend fun currentFileId(taskId: TaskId, attachmentId: AttachmentId): FileId?

    suspend fun taskPresence(taskId: TaskId): TaskPresence
}
