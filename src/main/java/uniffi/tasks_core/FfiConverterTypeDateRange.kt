/*
 * Encodes each DateRange as a 4-byte Int equal to its ordinal plus one, so the first constant is
 * written as 1.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterTypeDateRange: FfiConverterRustBuffer<DateRange> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0 or above the constant count falls outside values() and is rethrown as
        // RuntimeException.
        DateRange.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: DateRange) = 4UL

    override fun write(value: DateRange, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
