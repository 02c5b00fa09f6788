/*
 * Passes an Int across the boundary unchanged as a direct argument, and as four bytes, in the
 * buffer's byte order, when nested inside a RustBuffer.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterInt: FfiConverter<Int, Int> {
    override fun lift(value: Int): Int {
        return value
    }

    /**
     * Reads four bytes at the current position and advances the buffer past them.
     */
    override fun read(buf: ByteBuffer): Int {
        return buf.getInt()
    }

    override fun lower(value: Int): Int {
        return value
    }

    /**
     * An Int always takes a fixed four bytes.
     */
    override fun allocationSize(value: Int) = 4UL

    override fun write(value: Int, buf: ByteBuffer) {
        buf.putInt(value)
    }
}
