package dev.tasks.app.sync.files

import uniffi.tasks_core.ChunkPart
import uniffi.tasks_core.CoreException

/**
 * The attachment codec: minting attachment ids and keys, and sealing and opening chunks.
 */
interface AttachmentCrypto {
    fun newId(): String

    @Throws(CoreException::class)
    fun newKey(): ByteArray

    @Throws(CoreException::class)
    fun seal(key: ByteArray, part: ChunkPart, index: Int, last: Boolean, plain: ByteArray): ByteArray

    /**
     * A null result and a CoreException are separate outcomes; callers handle both.
     */
    @Throws(CoreException::class)
    fun open(key: ByteArray, part: ChunkPart, index: Int, last: Boolean, sealed: ByteArray): ByteArray?
}
