package dev.tasks.app.sync.files

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import uniffi.tasks_core.AttachmentInfo

/** The attachment transfers as the task screens drive them. */
interface AttachmentsBackend {
    /** Each transfer's state, by attachment id. */
    val state: StateFlow<Map<String, TransferState>>

    /** The ids of uploads whose attachment record was committed to the list. */
    val committed: SharedFlow<String>

    /** Uploads not yet committed, including interrupted ones. */
    val pending: StateFlow<List<PendingUpload>>

    /** Stages [source] for [taskId] of [listId] and returns the new attachment's id. */
    fun upload(listId: String, taskId: String, source: UploadSource): String

    fun retry(attachmentId: String)

    /** Forgets an interrupted upload. */
    fun dismiss(attachmentId: String)

    suspend fun open(listId: String, a: AttachmentInfo): OpenResult

    suspend fun loadThumbnail(listId: String, a: AttachmentInfo): ByteArray?
}
