/*
 * Serializes a list of AttachmentInfo as a 4-byte length followed by each item's
 * FfiConverterTypeAttachmentInfo encoding. allocationSize sums the per-item sizes so the buffer
 * can be sized before write.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeAttachmentInfo: FfiConverterRustBuffer<List<AttachmentInfo>> {
    override fun read(buf: ByteBuffer): List<AttachmentInfo> {
        val len = buf.getInt()
        return List<AttachmentInfo>(len) {
            FfiConverterTypeAttachmentInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<AttachmentInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeAttachmentInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AttachmentInfo>, buf: ByteBuffer) {
        // An empty list writes only the 4-byte zero count.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAttachmentInfo.write(it, buf)
        }
    }
}
