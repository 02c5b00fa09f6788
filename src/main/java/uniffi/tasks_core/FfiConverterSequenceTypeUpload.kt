/*
 * Reads and writes a list of Upload as a 4-byte count followed by each element, and allocationSize
 * gives the bytes that write will use.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeUpload: FfiConverterRustBuffer<List<Upload>> {
    override fun read(buf: ByteBuffer): List<Upload> {
        val len = buf.getInt()
        return List<Upload>(len) {
            FfiConverterTypeUpload.read(buf)
        }
    }

    override fun allocationSize(value: List<Upload>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeUpload.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Upload>, buf: ByteBuffer) {
        // The count must come before the elements because read takes it first to know how many to
        // decode.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeUpload.write(it, buf)
        }
    }
}
