/*
 * Encodes each Repeat as a 4-byte int equal to its ordinal plus one, so the first constant is
 * written as 1.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

object FfiConverterTypeRepeat: FfiConverterRustBuffer<Repeat> {
    override fun read(buf: ByteBuffer) =
        try {
            // A wire value of 0, or one past the last constant, indexes out of range and becomes a
            // RuntimeException.
            Repeat.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: Repeat) = 4UL

    override fun write(value: Repeat, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
