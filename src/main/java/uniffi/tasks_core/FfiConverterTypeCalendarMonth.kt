/*
 * Converts CalendarMonth to and from a buffer. The days list is encoded first through the sequence
 * converter, which handles each CalendarDay, and weekStartsOn follows as a string.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeCalendarMonth: FfiConverterRustBuffer<CalendarMonth> {
    override fun read(buf: ByteBuffer): CalendarMonth {
        return CalendarMonth(
            days = FfiConverterSequenceTypeCalendarDay.read(buf),
            weekStartsOn = FfiConverterString.read(buf),
        )
    }

    /**
     * This has to match the bytes write emits, including every nested day in the list.
     */
    override fun allocationSize(value: CalendarMonth) = (
            FfiConverterSequenceTypeCalendarDay.allocationSize(value.days) +
            FfiConverterString.allocationSize(value.weekStartsOn)
    )

    override fun write(value: CalendarMonth, buf: ByteBuffer) {
            FfiConverterSequenceTypeCalendarDay.write(value.days, buf)
            FfiConverterString.write(value.weekStartsOn, buf)
    }
}
