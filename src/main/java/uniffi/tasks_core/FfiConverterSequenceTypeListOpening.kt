/*
 * Serializes a List<ListOpening> as a 4-byte count followed by each element in list order, each
 * handled by FfiConverterTypeListOpening, and allocationSize reports the bytes that write will
 * produce.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeListOpening: FfiConverterRustBuffer<List<ListOpening>> {
    override fun read(buf: ByteBuffer): List<ListOpening> {
        // getInt reads the count in the buffer's byte order and moves the position forward by 4
        // before any element is read.
        val len = buf.getInt()
        return List<ListOpening>(len) {
            FfiConverterTypeListOpening.read(buf)
        }
    }

    override fun allocationSize(value: List<ListOpening>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeListOpening.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ListOpening>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeListOpening.write(it, buf)
        }
    }
}
