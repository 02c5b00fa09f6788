/*
 * Moves a List<InviteJoin> through a byte buffer as a 4-byte count, then each element, and
 * FfiConverterTypeInviteJoin does the work for each element.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeInviteJoin: FfiConverterRustBuffer<List<InviteJoin>> {
    override fun read(buf: ByteBuffer): List<InviteJoin> {
        val len = buf.getInt()
        return List<InviteJoin>(len) {
            FfiConverterTypeInviteJoin.read(buf)
        }
    }

    override fun allocationSize(value: List<InviteJoin>): ULong {
        // This covers the 4-byte count; for example, two elements of 12 bytes each give 4 + 24 =
        // 28 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeInviteJoin.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<InviteJoin>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeInviteJoin.write(it, buf)
        }
    }
}
