/*
 * Puts a List<DeletionPick> into a byte buffer and takes it back out, as a 4-byte count followed
 * by each element encoded by FfiConverterTypeDeletionPick.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeDeletionPick: FfiConverterRustBuffer<List<DeletionPick>> {
    override fun read(buf: ByteBuffer): List<DeletionPick> {
        val len = buf.getInt()
        return List<DeletionPick>(len) {
            FfiConverterTypeDeletionPick.read(buf)
        }
    }

    override fun allocationSize(value: List<DeletionPick>): ULong {
        val sizeForLength = 4UL
        // The total size is the 4-byte count plus every element's own size, so an empty list needs
        // exactly 4 bytes.
        val sizeForItems = value.map { FfiConverterTypeDeletionPick.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<DeletionPick>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeDeletionPick.write(it, buf)
        }
    }
}
