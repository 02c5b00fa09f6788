/*
 * Converts a list of OpenInvite to and from a byte buffer as a signed 32-bit element count
 * followed by each element in the element converter's own encoding.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeOpenInvite: FfiConverterRustBuffer<List<OpenInvite>> {
    override fun read(buf: ByteBuffer): List<OpenInvite> {
        val len = buf.getInt()
        return List<OpenInvite>(len) {
            FfiConverterTypeOpenInvite.read(buf)
        }
    }

    override fun allocationSize(value: List<OpenInvite>): ULong {
        // Four bytes for the count, so an empty list needs 4.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeOpenInvite.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<OpenInvite>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeOpenInvite.write(it, buf)
        }
    }
}
