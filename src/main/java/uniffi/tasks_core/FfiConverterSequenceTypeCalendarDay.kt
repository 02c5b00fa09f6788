/*
 * Serializes a list of CalendarDay values as a 4-byte count followed by each element in order,
 * with FfiConverterTypeCalendarDay handling every element's bytes.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeCalendarDay: FfiConverterRustBuffer<List<CalendarDay>> {
    override fun read(buf: ByteBuffer): List<CalendarDay> {
        val len = buf.getInt()
        return List<CalendarDay>(len) {
            FfiConverterTypeCalendarDay.read(buf)
        }
    }

    override fun allocationSize(value: List<CalendarDay>): ULong {
        // The count costs 4 bytes even for an empty list; for example, three elements of 8 bytes
        // each need 4 + 24 = 28 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeCalendarDay.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CalendarDay>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeCalendarDay.write(it, buf)
        }
    }
}
