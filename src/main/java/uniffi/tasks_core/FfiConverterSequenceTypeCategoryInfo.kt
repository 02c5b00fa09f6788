/*
 * Reads and writes a List<CategoryInfo> in a byte buffer as a 4-byte element count, then each
 * element's encoding in list order through FfiConverterTypeCategoryInfo.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeCategoryInfo: FfiConverterRustBuffer<List<CategoryInfo>> {
    override fun read(buf: ByteBuffer): List<CategoryInfo> {
        val len = buf.getInt()
        // Elements are decoded one after another from the buffer's current position, so they come
        // back in the order write emitted them.
        return List<CategoryInfo>(len) {
            FfiConverterTypeCategoryInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<CategoryInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeCategoryInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CategoryInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeCategoryInfo.write(it, buf)
        }
    }
}
