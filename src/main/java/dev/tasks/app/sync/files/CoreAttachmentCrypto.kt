/*
 * Adapts AttachmentCrypto to the core library's generated functions: newKey and newId pass
 * straight through, while seal and open convert the chunk index from Int to UInt and forward the
 * key, part, last flag and bytes unchanged.
 */
package dev.tasks.app.sync.files

import uniffi.tasks_core.ChunkPart
import uniffi.tasks_core.newAttachmentKey
import uniffi.tasks_core.newFileId
import uniffi.tasks_core.openChunk
import uniffi.tasks_core.sealChunk

// `AttachmentCrypto` backed by the core library's UniFFI bindings.
object CoreAttachmentCrypto : AttachmentCrypto {
    override fun newKey() = newAttachmentKey()

    override fun newId() = newFileId()

    override fun seal(
        key: ByteArray,
        part: ChunkPart,
        index: Int,
        last: Boolean,
        plain: ByteArray,
    ) = sealChunk(key, part, index.toUInt(), last, plain)

    override fun open(
        key: ByteArray,
        part: ChunkPart,
        index: Int,
        last: Boolean,
        sealed: ByteArray,
    ) = openChunk(key, part, index.toUInt(), last, sealed)
}
