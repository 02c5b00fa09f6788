/*
 * Converts a Boolean to and from a single byte: true is written as 1 and false as 0, and reading
 * moves the buffer position forward by one.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

object FfiConverterBoolean: FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte): Boolean {
        // Any nonzero byte counts as true, so 2 or -1 also read back as true.
        return value.toInt() != 0
    }

    override fun read(buf: ByteBuffer): Boolean {
        return lift(buf.get())
    }

    override fun lower(value: Boolean): Byte {
        return if (value) 1.toByte() else 0.toByte()
    }

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}
