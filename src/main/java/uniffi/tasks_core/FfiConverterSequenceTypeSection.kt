/*
 * Moves a list of Section through a byte buffer as a 32-bit count, then each element encoded by
 * FfiConverterTypeSection in list order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeSection: FfiConverterRustBuffer<List<Section>> {
    override fun read(buf: ByteBuffer): List<Section> {
        val len = buf.getInt()
        // A negative count makes the List constructor throw IllegalArgumentException before any
        // element is read.
        return List<Section>(len) {
            FfiConverterTypeSection.read(buf)
        }
    }

    override fun allocationSize(value: List<Section>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeSection.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Section>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeSection.write(it, buf)
        }
    }
}
