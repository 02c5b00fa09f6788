/*
 * Encodes and decodes a list of Row as a 4-byte count followed by the elements, each handled by
 * FfiConverterTypeRow.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeRow: FfiConverterRustBuffer<List<Row>> {
    override fun read(buf: ByteBuffer): List<Row> {
        val len = buf.getInt()
        return List<Row>(len) {
            FfiConverterTypeRow.read(buf)
        }
    }

    override fun allocationSize(value: List<Row>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeRow.allocationSize(it) }.sum()
        // For example, two rows of 10 and 12 bytes give 4 + 22 = 26.
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Row>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeRow.write(it, buf)
        }
    }
}
