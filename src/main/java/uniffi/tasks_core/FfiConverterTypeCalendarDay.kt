/*
 * Converts CalendarDay to and from a buffer in a fixed order: the date string, the dots string
 * list, total as an unsigned int, and the overdue flag. All three methods follow this same
 * sequence.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeCalendarDay: FfiConverterRustBuffer<CalendarDay> {
    /**
     * Fields are taken from the buffer in declaration order. A mismatch with write would misread
     * every field after the point where the orders differ.
     */
    override fun read(buf: ByteBuffer): CalendarDay {
        return CalendarDay(
            date = FfiConverterString.read(buf),
            dots = FfiConverterSequenceString.read(buf),
            total = FfiConverterUInt.read(buf),
            overdue = FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: CalendarDay) = (
            FfiConverterString.allocationSize(value.date) +
            FfiConverterSequenceString.allocationSize(value.dots) +
            FfiConverterUInt.allocationSize(value.total) +
            FfiConverterBoolean.allocationSize(value.overdue)
    )

    /**
     * The order here mirrors read exactly, so any added field must go in the same slot in both
     * methods.
     */
    override fun write(value: CalendarDay, buf: ByteBuffer) {
            FfiConverterString.write(value.date, buf)
            FfiConverterSequenceString.write(value.dots, buf)
            FfiConverterUInt.write(value.total, buf)
            FfiConverterBoolean.write(value.overdue, buf)
    }
}
