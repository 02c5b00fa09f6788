/*
 * Encodes a list of UploadedBlob as a signed 32-bit count followed by each element through
 * FfiConverterTypeUploadedBlob, and decodes the same layout.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeUploadedBlob: FfiConverterRustBuffer<List<UploadedBlob>> {
    override fun read(buf: ByteBuffer): List<UploadedBlob> {
        val len = buf.getInt()
        return List<UploadedBlob>(len) {
            FfiConverterTypeUploadedBlob.read(buf)
        }
    }

    override fun allocationSize(value: List<UploadedBlob>): ULong {
        val sizeForLength = 4UL
        // Sizes are summed element by element through the element converter and added to the fixed
        // 4 bytes of the count.
        val sizeForItems = value.map { FfiConverterTypeUploadedBlob.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<UploadedBlob>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeUploadedBlob.write(it, buf)
        }
    }
}
